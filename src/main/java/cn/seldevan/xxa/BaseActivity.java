package cn.seldevan.xxa;

import kitchen.KActivity;

/**
 * Common base of the app's screens; everything they call comes from KActivity.
 */
public class BaseActivity extends KActivity {
}
