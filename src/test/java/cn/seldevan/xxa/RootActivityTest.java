/*
 * Checks what launching RootActivity does: it clears notifications left over from earlier, binds
 * KSettings to its preferences, starts PushService and opens IndexActivity, which syncs and shows
 * the sample data's city. A second test walks every nested class of R and compares each public
 * field with the id that Resources finds for the same name, type and package.
 */
package cn.seldevan.xxa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.activities.IndexActivity;
import cn.seldevan.xxa.services.PushService;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RootActivityTest extends AppTestCase {

    @Test
    public void launchBindsSettingsStartsServiceAndOpensIndex() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before launch, so clearing can be seen.
        notifications.notify(1, new Notification());
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        assertEquals(0, shadowOf(notifications).size());
        KSettings.defaultSettings().updateInt("probe", 7);
        // Mode 0 is MODE_PRIVATE, so this reads the file that KSettings now writes to.
        assertEquals(7, root.getPreferences(0).getInt("probe", 0));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        waitFor(() -> ((TextView) index.findViewById(R.id.weatherText)).getText().length() > 0);
        assertEquals("北京", ((TextView) index.findViewById(R.id.cityNameText)).getText().toString());
    }

    @Test
    public void resourceTableGivesRJavasNumbers() throws Exception {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            // Each field's name and its class's simple name, such as id or layout, give the lookup
            // key for getIdentifier.
            for (java.lang.reflect.Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
                        res.getIdentifier(field.getName(), type.getSimpleName(), "cn.seldevan.xxa"));
                checked++;
            }
        }
        // The total is fixed, so adding or removing a resource changes this number.
        assertEquals(169, checked);
    }
}
