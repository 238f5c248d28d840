/*
 * Checks the utility library on a fresh app: stored settings, date formatting and relative times,
 * converters and string joining, the notification center, the audio box and bitmap scaling.
 * Settings read defaults until RootActivity exists and afterwards live in its preferences. NATIVE
 * graphics gives real Bitmap pixels, which the scaling test reads one by one.
 */
package cn.seldevan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;

import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.RootActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTestCase {

    @Test
    public void settingsGiveDefaultsUntilBoundThenStore() {
        // No activity has been built yet, so reads fall back to the given defaults.
        KSettings settings = KSettings.defaultSettings();
        assertEquals("d", settings.getString("s", "d"));
        assertEquals(5, settings.getInt("i", 5));
        // Building RootActivity binds the settings to its preferences; the writes below go there.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        settings.updateString("s", "v");
        settings.updateInt("i", 3);
        settings.updateBoolean("b", true);
        assertEquals("v", settings.getString("s", "d"));
        assertEquals(3, settings.getInt("i", 5));
        assertEquals(true, settings.getBoolean("b", false));
        // The value is in RootActivity's own private preferences, not in a KSettings-only store.
        assertEquals("v", root.getPreferences(Context.MODE_PRIVATE).getString("s", null));
        settings.remove("s");
        // After removal the default comes back.
        assertEquals("d", settings.getString("s", "d"));
    }

    @Test
    public void datesFormatAndTellTimeFromNow() {
        // The month argument counts from zero: 1 gives February, hence 2024-02-29.
        KDate date = new KDate(2024, 1, 29);
        date.set(Calendar.HOUR_OF_DAY, 8);
        date.set(Calendar.MINUTE, 5);
        date.set(Calendar.SECOND, 9);
        // n and j are month and day unpadded, w is the weekday number zero-padded (04 for this
        // Thursday), and t is the days in the month, 29 in leap February.
        assertEquals("2024-02-29 08:05:09 2 29 04 29", date.format("Y-m-d H:i:s n j w t"));
        assertEquals("周四", date.getWeekdayName());
        assertEquals("星期四", date.getXingQiName());
        assertEquals(date.getTime(), KDate.dateWithTime(date.getTime()).getTime());

        // Times are whole seconds: 125 is 2 minutes 5 seconds and 86400 is one day.
        int now = KDate.now().getTime();
        assertEquals("刚刚", KDate.dateWithTime(now).humanFormat());
        // Units round down: 125 seconds is 2 minutes, +7199 seconds is 1 hour, 3 days and 10
        // seconds is 3 days.
        assertEquals("2分钟前", KDate.dateWithTime(now - 125).humanFormat());
        assertEquals("1小时后", KDate.dateWithTime(now + 7199).humanFormat());
        assertEquals("3天前", KDate.dateWithTime(now - 3 * 86400 - 10).humanFormat());
        assertEquals("45秒钟后", KDate.dateWithTime(now + 45).humanFormat());
        // A date far enough from now shows as a plain date.
        assertEquals("2024-02-29", date.humanFormat());
        KDate soon = KDate.dateWithTime(now + 40 * 86400);
        // Forty days out, the expected text depends on whether that day falls in the current year:
        // month and day if so, full date if not.
        assertEquals(soon.get(Calendar.YEAR) == KDate.now().get(Calendar.YEAR) ? soon.format("m月d日") : soon.format("Y-m-d"), soon.humanFormat());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void convertersAndJoin() throws Exception {
        Robolectric.buildActivity(RootActivity.class).setup();
        // hdpi has density 1.5, so 10dp is 15 pixels.
        assertEquals(15, Converter.dpToPx(10));
        // A whole double prints without ".0".
        assertEquals("3", Converter.stringValue(3.0));
        assertEquals("2.5", Converter.stringValue(2.5));
        String today = KDate.now().format("Y-m-d");
        // A day equal to today becomes 今天 followed by the time.
        assertEquals("今天 08:05", Converter.formatDateJSON(new JSONObject("{\"day\":\"" + today + "\",\"hours\":8,\"minutes\":5}")));
        assertEquals("2024-02-29 18:05", Converter.formatDateJSON(new JSONObject("{\"day\":\"2024-02-29\",\"hours\":18,\"minutes\":5}")));
        // Without hours and minutes the result is empty.
        assertEquals("", Converter.formatDateJSON(new JSONObject("{\"day\":\"2024-02-29\"}")));
        assertEquals(KDate.now().format("今天 H:i"), Converter.formatDateTime(KDate.now().getTime()));
        KDate date = new KDate(2024, 1, 29);
        assertEquals(date.format("Y-m-d H:i"), Converter.formatDateTime(date.getTime()));
        assertEquals("a,b,c", KString.join(new String[] {"a", "b", "c"}, ","));
        // An empty array gives "", a null separator joins with nothing, and elements are turned
        // into strings, as with the Integers here.
        assertEquals("", KString.join(new String[] {}, ","));
        assertEquals("ab", KString.join(new String[] {"a", "b"}, null));
        assertEquals("3和8", KString.join(new Integer[] {3, 8}, "和"));
    }

    @Test
    public void notificationsReachTheirObserversInOrder() {
        KNotificationCenter center = KNotificationCenter.defaultCenter();
        List<String> heard = new ArrayList<>();
        KNotificationObserver first = (name, data) -> heard.add("1" + name + data);
        KNotificationObserver second = (name, data) -> heard.add("2" + name + data);
        center.addObserver("a", first);
        // The same observer added twice for "a" is still called once per post, as "1a1" appears
        // once.
        center.addObserver("a", first);
        center.addObserver("a", second);
        center.addObserver("b", first);
        center.postNotification("a", 1);
        assertEquals(List.of("1a1", "2a1"), heard);
        // Removing by name drops first from "a" only; "1b2" shows it still hears "b".
        center.removeObserver("a", first);
        center.postNotification("a", 2);
        center.postNotification("b", 2);
        // Removing without a name drops first from every name, so the "b" post of 3 is unheard;
        // posting a name with no observers adds nothing.
        center.removeObserver(first);
        center.postNotification("b", 3);
        center.postNotification("none", 3);
        assertEquals(List.of("1a1", "2a1", "2a2", "1b2"), heard);
    }

    @Test
    public void audioBoxKeepsPlayersByKey() throws Exception {
        // Every media source is given a 300 ms length and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(RootActivity.class).setup();
        KAudioBox box = KAudioBox.defaultAudioBox();
        try {
            // An unknown key throws instead of returning null.
            box.getPlayer("tone");
            fail("an unknown key must throw");
        } catch (KAudioPlayerNotFoundException expected) {
        }
        KAudioPlayer player = box.addAudio("tone", R.raw.updating_incoming);
        assertSame(player, box.getPlayer("tone"));
        // The private player field is read so its shadow state can be checked.
        android.media.MediaPlayer media = ReflectionHelpers.getField(player, "_mediaPlayer");
        player.play();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
        player.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(media).getState());
        // setVolume sets the system's music stream volume to the given level.
        player.setVolume(4);
        AudioManager audio = (AudioManager) KApp.defaultApp().getActivity().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void scaleBitmapCropsTheCentreToTheTargetSize() {
        // An 800 by 400 red image whose middle columns, x from 200 to 599, are green.
        Bitmap wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 200; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                wide.setPixel(x, y, Color.GREEN);
            }
        }
        // Cropping covers the 200 by 200 target: 800x400 scales to 400x200, and the central 200
        // columns are original columns 200 to 600, all green, so both edges are green.
        Bitmap cropped = KUtils.scaleBitmap(wide, 200, 200, false);
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(0, 100));
        assertEquals(Color.GREEN, cropped.getPixel(199, 100));
        // The same 2:1 ratio as the source, so the whole image fits and the left edge is still
        // red.
        Bitmap whole = KUtils.scaleBitmap(wide, 200, 100, true);
        assertEquals(Color.RED, whole.getPixel(0, 50));
        assertEquals(200, whole.getWidth());
        // Fitting into a square keeps the 2:1 ratio: 200 wide by 100 high.
        Bitmap fitted = KUtils.scaleBitmap(wide, 200, 200, true);
        assertEquals(200, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        assertArrayEquals(new String[] {"a", "b"}, KUtils.convertListToArray(List.of("a", "b")));
        assertEquals(0, KUtils.convertListToArray(List.of()).length);
    }
}
