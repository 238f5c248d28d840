/*
 * One shared store, created on first use, for boolean, int and string values kept in the
 * SharedPreferences of an Activity. initContext must run first. Before that, the getters return
 * the default they are given; after it, each update or remove commits its change synchronously.
 */
package cn.seldevan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class KSettings {

    private static KSettings _instance = null;

    private SharedPreferences _prefs = null;

    private KSettings() {

    }

    public static KSettings defaultSettings() {
        if (_instance == null) {
            _instance = new KSettings();
        }

        return _instance;
    }

    public void initContext(Activity context) {
        // Only the first call takes effect; later calls, even with another Activity, keep the
        // first Activity's private preferences from getPreferences.
        if (this._prefs == null) {
            this._prefs = context.getPreferences(Context.MODE_PRIVATE);
        }
    }

    private void _checkInit() throws Exception {
        if (this._prefs == null) {
            throw new Exception("KSettings must be initialized with initContext() method.");
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            // Before initContext this check throws and def is returned unchanged; afterwards def
            // is only the fallback for a missing key.
            this._checkInit();
        } catch (Exception e) {
            return def;
        }
        def = this._prefs.getBoolean(key, def);

        return def;
    }

    public void updateBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this._prefs.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public int getInt(String key, int def) {
        try {
            this._checkInit();
        } catch (Exception e) {
            return def;
        }
        def = this._prefs.getInt(key, def);

        return def;
    }

    public void updateInt(String key, int value) {
        SharedPreferences.Editor editor = this._prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String getString(String key, String def) {
        try {
            this._checkInit();
        } catch (Exception e) {
            return def;
        }
        def = this._prefs.getString(key, def);

        return def;
    }

    public void updateString(String key, String value) {
        SharedPreferences.Editor editor = this._prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = this._prefs.edit();
        editor.remove(key);
        editor.commit();
    }
}
