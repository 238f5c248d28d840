package cn.seldevan.xxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.activities.IndexActivity;
import cn.seldevan.xxa.services.PushService;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RootActivityTest extends AppTestCase {

    @Test
    public void launchBindsSettingsStartsServiceAndOpensIndex() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        KSettings.defaultSettings().updateInt("probe", 7);
        assertEquals(7, root.getPreferences(0).getInt("probe", 0));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        waitFor(() -> ((TextView) index.findViewById(R.id.weatherText)).getText().length() > 0);
        assertEquals("北京", ((TextView) index.findViewById(R.id.cityNameText)).getText().toString());
    }
}
