/*
 * Shows the about layout and, on load, fills the version label with the app's version name after a
 * "Version:" prefix.
 */
package cn.seldevan.xxa.activities;

import android.widget.TextView;

import cn.seldevan.lib.utils.KApp;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;

public class AboutActivity extends BaseActivity {
    @Override
    public void onBefore() {
        display(R.layout.settings_about);
    }

    @Override
    public void onLoad() {
        TextView versionText = (TextView) findViewById(R.id.versionText);
        versionText.setText("版本: " + KApp.defaultApp().getVersionName());
    }
}
