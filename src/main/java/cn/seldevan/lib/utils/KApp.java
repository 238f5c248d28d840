/*
 * Process-wide holder, reached through defaultApp(), for the current activity and the logged-in
 * user id. It also has helpers that need that activity: placing a phone call, resolving document
 * paths, building a device id and reading package info. Changing the user id posts
 * USER_CHANGED_NOTIFICATION through KNotificationCenter.
 */
package cn.seldevan.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.almerel.config.Constants;

import java.util.UUID;

import kitchen.KActivity;

public class KApp {
    
    private static KApp _instance = null;
    
    /*
     * Notification
     */
    
    public static final String USER_CHANGED_NOTIFICATION = "APP_USER_CHANGED_NOTIFICATION";
    
    /*
     * Data Container
     */
    
    private int _userId = 0;
    
    /*
     * Pipeline
     */
    
    private static KActivity _activity;
    
    private KApp() {}
    
    public static KApp defaultApp() {
        if (_instance == null) {
            _instance = new KApp();
        }
        
        return _instance;
    }
    
    /*
     * Activity Binding
     */
    
    public void setActivity(KActivity activity) {
        // The activity is static and read by most helpers here, by Converter.dpToPx and by
        // KAudioPlayer, so it must be set before any of them run.
        KApp._activity = activity;
    }
    
    public KActivity getActivity() {
        return KApp._activity;
    }
    
    public void call(String phoneNumber) {
        // ACTION_CALL places the call without a dialer confirmation and needs the CALL_PHONE
        // permission.
        Uri uri = Uri.parse(("tel:" + phoneNumber));
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KApp._activity.startActivity(it);
    }
    
    public void setUserId(int userId) {
        // The notification fires only on a real change and carries the new id; setting the same id
        // again posts nothing.
        if (_userId != userId) {
            _userId = userId;
        
            KNotificationCenter.defaultCenter().postNotification(USER_CHANGED_NOTIFICATION, _userId);
        }
    }
    
    public int getUserId() {
        return _userId;
    }
    
    /**
     * Constants.DOCUMENT_PATH; getDocumentPath(subPath) concatenates as is, so subPath must start
     * with "/".
     */
    public String getDocumentPath() {
        return Constants.DOCUMENT_PATH;
    }
    
    public String getDocumentPath(String subPath) {
        return getDocumentPath()+subPath;
    }
    
    public boolean isInBackground() {
        return getActivity().isPaused();
    }
    
    public String getUniqueId() {
        final TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        
        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null result into the text "null", so a missing value still hashes
        // instead of throwing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // The high 64 bits are androidId's hash, sign-extended. The low 64 bits hold the device id
        // hash in the upper half and the SIM serial hash in the lower half, masked with
        // 0xffffffffL so a negative hash cannot overwrite the upper half.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        
        return deviceUuid.toString();
    }
    
    public String getVersionName() {
        String versionName = "";
        // Returns "" if the package lookup fails; getVersionCode and getPackageName likewise fall
        // back to 0 and "".
        try { versionName = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { }
        return versionName;
    }
    
    public int getVersionCode() {
        int versionCode = 0;
        try { versionCode = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) { }
        return versionCode;
    }
    
    public String getPackageName() {
        String packageName = "";
        try { packageName = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).packageName; } catch (PackageManager.NameNotFoundException e) { }
        return packageName;
    }
}
