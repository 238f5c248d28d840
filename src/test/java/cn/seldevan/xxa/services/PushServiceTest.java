/*
 * Tests for PushService, which posts a reminder in the evening before a day on which the stored
 * tail digits are restricted. localHour sets the JVM time zone so that local time falls at half
 * past a chosen hour, and givenTomorrow writes tomorrow's rule with or without tomorrow's weather.
 * runService launches the app, takes the service intent that RootActivity started, runs one
 * onStartCommand, waits two seconds and destroys the service. The default time zone is saved
 * before each test and restored after it.
 */
package cn.seldevan.xxa.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.seldevan.lib.utils.KAudioBox;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.RootActivity;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PushServiceTest extends AppTestCase {

    private TimeZone _zone;
    private NotificationManager _notifications;

    @Before
    public void playSounds() {
        _zone = TimeZone.getDefault();
        // Gives every media source a 300 ms duration and no preparation delay, so the shadow
        // player can start the reminder sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        _notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(_zone);
    }

    /** Sets the JVM's zone so that the local time is now about half past the given hour. */
    private static void localHour(int hour) {
        // Minutes from the current UTC time of day to hour:30, wrapped into one day. At 13:10 UTC
        // with hour 20, (1230 - 790) mod 1440 = 440, an offset of +07:20 that makes local time
        // 20:30.
        long minutes = Math.floorMod((hour * 60 + 30) - System.currentTimeMillis() / 60000L, 1440L);
        // Offsets above twelve hours are taken the other way, so 800 becomes -640, which is
        // GMT-10:40.
        minutes = minutes > 720 ? minutes - 1440 : minutes;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    /** Tomorrow restricts 3,8 in Beijing; the data gives tomorrow's weather unless told not to. */
    private void givenTomorrow(boolean withWeather) throws Exception {
        // Tomorrow, weekday(1), restricts 3 and 8, and every other city 1 rule line is dropped.
        String data = data().replaceAll("city\\.1\\.rule\\..*\n", "")
                + "city.1.rule." + weekday(1) + "=3,8\n";
        // Without weather, the line for weather entry 1 is removed.
        writeData(withWeather ? data : data.replaceAll("city\\.1\\.weather\\.1=.*\n", ""));
    }

    /** Launches the app, syncs, and starts the service that RootActivity asked for, as Android does. */
    private void runService(String tailNumbers) {
        // The tail is only stored when one is given, so null leaves whatever is stored.
        if (tailNumbers != null) {
            prefs().edit().putString("tail_number", tailNumbers).commit();
        }
        launchSynced();
        // Replays the service intent that the shadow application recorded during launch.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PushService service = Robolectric.buildService(PushService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        try {
            // Gives the service's work two seconds to finish before it is destroyed.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        service.onDestroy();
    }

    private List<Notification> posted() {
        return shadowOf(_notifications).getAllNotifications();
    }

    @Test
    public void eveningBeforeARestrictedDayRemindsOnce() throws Exception {
        localHour(20);
        givenTomorrow(true);
        runService("8");
        List<Notification> posted = posted();
        // Exactly one notification is posted.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        KDate tomorrow = KDate.dateWithTime(KDate.now().getTime() + 86400);
        // The sentence is split between the text and the subtext, so the two are joined before
        // comparing.
        String text = notification.extras.getString(Notification.EXTRA_TEXT) + notification.extras.getString(Notification.EXTRA_SUB_TEXT);
        assertEquals("[北京]明日，" + tomorrow.getWeekdayName() + "，多云，-3℃~5℃，限行尾号3和8，请注意调整您的出行计划。", text);
        assertEquals("爱车限行助手 温馨提示您", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RootActivity.class.getName(), opens.getComponent().getClassName());
        // The reminder also starts the sound player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).getState());
        // Tomorrow is stored under alerm_last_day as Y-m-d, and the second start below then posts
        // nothing.
        assertEquals(tomorrow.format("Y-m-d"), KSettings.defaultSettings().getString("alerm_last_day", null));

        // After the first notification is cancelled, a second start on the same evening posts
        // nothing.
        _notifications.cancelAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushService.class);
        PushService again = Robolectric.buildService(PushService.class, intent).create().get();
        again.onStartCommand(intent, 0, 2);
        Thread.sleep(2000);
        again.onDestroy();
        assertEquals(0, posted().size());
    }

    private static android.media.MediaPlayer mediaPlayer() throws Exception {
        // Reads the private _mediaPlayer field of the audio box's player by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(KAudioBox.defaultAudioBox().getPlayer("updating-incoming"), "_mediaPlayer");
    }

    @Test
    public void withoutStoredWeatherTheReminderLeavesItOut() throws Exception {
        localHour(20);
        givenTomorrow(false);
        runService("3");
        // Tail 3 matches tomorrow. With no stored weather for tomorrow, the sentence leaves out
        // the weather part.
        String text = posted().get(0).extras.getString(Notification.EXTRA_TEXT) + posted().get(0).extras.getString(Notification.EXTRA_SUB_TEXT);
        assertEquals("[北京]明日，" + KDate.dateWithTime(KDate.now().getTime() + 86400).getWeekdayName()
                + "，限行尾号3和8，请注意调整您的出行计划。", text);
    }

    @Test
    public void noReminderWhenOffWithoutNumbersWithoutMatchOrAtAnotherHour() throws Exception {
        // Each case is {hour, can_notify, tail}: reminders off, no tail stored, a tail outside 3
        // and 8, and 19:30 instead of 20:30.
        Object[][] cases = {{20, false, "8"}, {20, true, null}, {20, true, "1,2"}, {19, true, "8"}};
        for (Object[] c : cases) {
            // Each case starts from a reset app, so nothing carries over from the previous case.
            stopServer();
            resetApp();
            localHour((Integer) c[0]);
            givenTomorrow(true);
            // Clearing the preferences before setting can_notify means that a tail is only present
            // when runService stores one.
            prefs().edit().clear().putBoolean("can_notify", (Boolean) c[1]).commit();
            runService((String) c[2]);
            assertEquals(0, posted().size());
        }
    }
}
