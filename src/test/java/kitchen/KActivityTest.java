package kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.seldevan.lib.utils.KApp;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.activities.AboutActivity;
import cn.seldevan.xxa.activities.HelpActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class KActivityTest extends AppTestCase {

    @Test
    public void paramsComeFromSetParamThenTheIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("s", "12").putExtra("i", 5).putExtra("b", true).putExtra("d", 2.0);
        KActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("12", activity.getStringParam("s"));
        assertEquals(12, activity.getIntParam("s"));
        assertEquals("5", activity.getStringParam("i"));
        assertEquals(5, activity.getIntParam("i"));
        assertTrue(activity.getBooleanParam("b"));
        assertFalse(activity.getBooleanParam("s"));
        assertEquals("2", activity.getStringParam("d"));
        assertEquals("", activity.getStringParam("none"));
        assertEquals(0, activity.getIntParam("none"));
        activity.setParam("s", "over");
        assertEquals("over", activity.getStringParam("s"));

        activity.redirect(AboutActivity.class, Map.of("s", "x", "i", 3, "b", true, "l", 4L));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
        assertEquals("x", next.getStringExtra("s"));
        assertEquals(3, next.getIntExtra("i", 0));
        assertTrue(next.getBooleanExtra("b", false));
        assertFalse(next.hasExtra("l"));
    }

    @Test
    public void alertAndConfirmCallTheirDelegates() {
        KActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        activity.alert("m", () -> calls.add("alert"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统提示", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KActivity.ConfirmDelegate delegate = new KActivity.ConfirmDelegate() {
            public void onConfirm() { calls.add("confirm"); }
            public void onCancel() { calls.add("cancel"); }
        };
        activity.confirm("m", delegate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.confirm("m", delegate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("alert", "confirm", "cancel"), calls);
        activity.tapToEndEditing();
        activity.hideKeyboard();
    }

    @Test
    public void activitiesAreListedUntilFinished() {
        KActivity first = Robolectric.buildActivity(HelpActivity.class).setup().recreate().get();
        assertNull(first.getPrevActivity());
        ActivityController<AboutActivity> second = Robolectric.buildActivity(AboutActivity.class).setup();
        assertSame(first, second.get().getPrevActivity());
        assertSame(second.get(), KApp.defaultApp().getActivity());
        assertFalse(KApp.defaultApp().isInBackground());
        second.pause();
        assertTrue(KApp.defaultApp().isInBackground());
        KActivity.finishAll();
        assertTrue(first.isFinishing());
        assertTrue(second.get().isFinishing());
        assertNull(second.get().getPrevActivity());
    }

    @Test
    public void appCallsAndDescribesItself() {
        KActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        KApp app = KApp.defaultApp();
        app.call("10086");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getData().toString());
        assertEquals("1.0.0", app.getVersionName());
        assertEquals(1, app.getVersionCode());
        assertEquals("cn.seldevan.xxa", app.getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = app.getUniqueId();
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, app.getUniqueId());
    }
}
