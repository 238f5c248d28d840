/*
 * Startup activity that passes this context to the shared settings, starts PushService once per
 * instance, cancels all posted notifications, then redirects to IndexActivity.
 */
package cn.seldevan.xxa;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.activities.IndexActivity;
import cn.seldevan.xxa.services.PushService;

public class RootActivity extends BaseActivity {
    private boolean _serviceStarted = false;

    @Override
    public void onBefore() {
    }

    @Override
    public void onLoad() {
        KSettings settings = KSettings.defaultSettings();
        settings.initContext(this);
        // The flag lives on this instance only, so a new RootActivity starts at false and will
        // call startService again.
        if (!this._serviceStarted) {
            this._serviceStarted = true;
            startService(new Intent(this, PushService.class));
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        redirect(IndexActivity.class);
    }
}
