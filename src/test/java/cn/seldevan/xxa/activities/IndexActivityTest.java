/*
 * Tests for the index screen. Each test prepares the server data or the stored preferences,
 * launches IndexActivity through the base class, and inspects the view tree directly. givenRules
 * sets city 1's restrictions for today and the following days, children flattens a ViewGroup, and
 * row reads the texts of one row in the five-day table. Further tests cover a stopped server,
 * switching city, the wash-index panel, the version-update dialog, the options menu and exiting
 * with a double back press.
 */
package cn.seldevan.xxa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IndexActivityTest extends AppTestCase {

    /** Beijing restricts 4,9 today, 1,2,3 tomorrow, nothing the day after, 5,0 on the next three. */
    private void givenRules() throws Exception {
        // Every old city 1 rule line is removed first, so a day with no line here, such as
        // weekday(2), reads as unrestricted.
        writeData(data().replaceAll("city\\.1\\.rule\\..*\n", "")
                + "city.1.rule." + weekday(0) + "=4,9\ncity.1.rule." + weekday(1) + "=1,2,3\n"
                + "city.1.rule." + weekday(3) + "=5,0\ncity.1.rule." + weekday(4) + "=5,0\ncity.1.rule." + weekday(5) + "=5,0\n");
    }

    private static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            views.add(group.getChildAt(i));
        }
        return views;
    }

    /** The texts, then the images, of one of the five rows of the next days. */
    private static List<String> row(IndexActivity index, int i) {
        // Each table child holds its cell as its first child; row 0 is tomorrow.
        ViewGroup cell = (ViewGroup) ((ViewGroup) ((TableLayout) index.findViewById(R.id.weatherTableView)).getChildAt(i)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (View view : children(cell)) {
            // Only TextView children are collected, so the result holds the day label, the
            // temperatures and the digits, in layout order.
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void firstSyncShowsTodayAndTheNextFiveDays() throws Exception {
        givenRules();
        // Stored tails 2 and 4: the 4 matches today's 4 and 9, and the 2 matches tomorrow's 1, 2
        // and 3, so both today's strip and tomorrow's row carry a marker.
        prefs().edit().putString("tail_number", "2,4").commit();
        IndexActivity index = launchSynced();

        KDate today = KDate.now();
        // The day line is the weekday name and the date, joined with a full-width comma.
        assertEquals(today.getWeekdayName() + "，" + today.format("m月d日"), text(index, R.id.dayText));
        assertEquals("北京", text(index, R.id.cityNameText));
        List<Integer> images = new ArrayList<>();
        for (View view : children((ViewGroup) index.findViewById(R.id.tailView))) {
            images.add(imageOf((ImageView) view));
        }
        // The marker image comes just before the digit it marks, here the stored 4, and one digit
        // image follows for each restricted number.
        assertEquals(List.of(R.drawable.calendar_number_background_2x, R.drawable.number_4_2x, R.drawable.number_9_2x), images);

        // Today's low and high temperatures from the data.
        assertEquals("-2°/6°", text(index, R.id.weatherText));
        int background = backgroundOf(index.findViewById(R.id.screenView));
        // Either of the two sunny backgrounds is accepted.
        assertTrue(background == R.drawable.index_background_sunny_1_2x || background == R.drawable.index_background_sunny_2_2x);
        // The icon is identified by the resource its bitmap was created from, since the button
        // holds a BitmapDrawable.
        assertEquals(R.drawable.weather_1_2x, shadowOf(((android.graphics.drawable.BitmapDrawable)
                ((ImageView) index.findViewById(R.id.weatherIconButton)).getDrawable()).getBitmap()).getCreatedFromResId());
        // For this data only the first of the two wash buttons shows.
        assertEquals(View.VISIBLE, index.findViewById(R.id.washIndexButton1).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.washIndexButton2).getVisibility());
        assertEquals(R.drawable.index_wash_icon_1_2x, imageOf((ImageView) index.findViewById(R.id.washIconImageView)));
        assertEquals("天气晴好，适宜洗车。", text(index, R.id.washDescriptionText));

        assertEquals(5, ((TableLayout) index.findViewById(R.id.weatherTableView)).getChildCount());
        // Adding 86400 to today's time gives tomorrow, whose weekday name must start row 0's
        // label.
        String tomorrow = KDate.dateWithTime(today.getTime() + 86400).getWeekdayName();
        // Row 0 holds tomorrow's label, its low and high, then its three digits. The marker image
        // is not among these texts.
        assertEquals(List.of(tomorrow + "限行:", "-3°/5°", "1", "2", "3"), row(index, 0));
        // Row 1 has no rule line and so ends with 不限行.
        assertTrue(row(index, 1).get(0).endsWith("不限行"));
        // Index 2 is the first digit, because the label and the temperatures come before it.
        assertEquals("5", row(index, 2).get(2));
        // Tomorrow's three numbers stand one number width apart, and the user's 2 is marked beneath.
        ViewGroup cell = (ViewGroup) ((ViewGroup) ((TableLayout) index.findViewById(R.id.weatherTableView)).getChildAt(0)).getChildAt(0);
        List<View> views = children(cell);
        List<Integer> margins = new ArrayList<>();
        int marked = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A single digit picks out the number texts; the label and the temperature text never
            // match \d alone.
            if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d")) {
                margins.add(((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);
            } else if (view instanceof ImageView && view.getBackground() == null) {
                assertEquals(R.drawable.index_weather_table_number_background_2x, imageOf((ImageView) view));
                assertEquals("2", ((TextView) views.get(i + 1)).getText().toString());
                assertEquals(((RelativeLayout.LayoutParams) views.get(i + 1).getLayoutParams()).leftMargin,
                        ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);
                marked++;
            }
        }
        assertEquals(1, marked);
        // The step from the first digit to the second equals the step from the second to the
        // third.
        assertEquals(margins.get(1) - margins.get(0), margins.get(2) - margins.get(1));
    }

    @Test
    public void withoutServerTheIndexSaysThereIsNoData() throws Exception {
        stopServer();
        // Uses launch rather than launchSynced, since the server is down. The wait holds until the
        // tail strip and all five rows have been filled with the no-data placeholders.
        IndexActivity index = launch();
        waitFor(() -> ((ViewGroup) index.findViewById(R.id.tailView)).getChildCount() > 0
                && ((TableLayout) index.findViewById(R.id.weatherTableView)).getChildCount() == 5);
        assertEquals(R.drawable.numbers_na_2x, imageOf((ImageView) ((ViewGroup) index.findViewById(R.id.tailView)).getChildAt(0)));
        assertTrue(row(index, 0).get(0).endsWith("暂无数据"));
        assertEquals("", text(index, R.id.weatherText));
    }

    @Test
    public void unrestrictedTodayShowsTheFreeImage() throws Exception {
        // With every rule line removed, today is unrestricted, and the strip's first image is the
        // unrestricted image.
        writeData(data().replaceAll("city\\.1\\.rule\\..*\n", ""));
        IndexActivity index = launchSynced();
        waitFor(() -> ((ViewGroup) index.findViewById(R.id.tailView)).getChildCount() > 0);
        assertEquals(R.drawable.numbers_n_2x, imageOf((ImageView) ((ViewGroup) index.findViewById(R.id.tailView)).getChildAt(0)));
    }

    @Test
    public void choosingAnotherCityShowsItsData() {
        IndexActivity index = launchSynced();
        click(index, "doCities");
        assertEquals(View.VISIBLE, index.findViewById(R.id.citiesView).getVisibility());
        List<String> names = new ArrayList<>();
        View tianjin = null;
        for (View view : children((LinearLayout) index.findViewById(R.id.cityNamesView))) {
            if (view instanceof TextView) {
                names.add(((TextView) view).getText().toString());
                // Remembers the TextView reading 天津 so that it can be clicked after the list is
                // checked.
                tianjin = names.get(names.size() - 1).equals("天津") ? view : tianjin;
            }
        }
        // The list holds the other cities, 天津 and 兰州, but not the current 北京.
        assertEquals(List.of("天津", "兰州"), names);
        tianjin.performClick();
        assertEquals(View.GONE, index.findViewById(R.id.citiesView).getVisibility());
        assertEquals("天津", text(index, R.id.cityNameText));
        // Choosing a city stores its id, 2 for 天津, in the default settings.
        assertEquals(2, KSettings.defaultSettings().getInt("city_id", 0));
        // The new city's weather arrives later, so the test waits for its text rather than
        // asserting at once.
        waitFor(() -> text(index, R.id.weatherText).equals("0°/7°"));
        assertEquals(R.drawable.index_wash_icon_4_2x, imageOf((ImageView) index.findViewById(R.id.washIconImageView)));
    }

    @Test
    public void washIndexPanelOpensAndCloses() {
        IndexActivity index = launchSynced();
        View panel = index.findViewById(R.id.washDescriptionView);
        click(index, "doShowWashIndex");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // doShowWashIndex toggles the panel: a second call hides it again.
        click(index, "doShowWashIndex");
        assertEquals(View.GONE, panel.getVisibility());
        click(index, "doShowWashIndex");
        // After the panel is reopened, doCloseWashIndex hides it.
        click(index, "doCloseWashIndex");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void newerVersionIsOfferedUntilIgnored() {
        IndexActivity index = launchSynced();
        // The dialog appears once the version check answers. The data's version code 2 is newer,
        // and with code 1 no dialog appears (see upToDateAppGetsNoOffer).
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("我们为您精心准备了新版本 1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("新增城市与洗车指数，修复已知问题。", shadowOf(dialog).getMessage().toString());
        // The negative button is the download choice: it starts a VIEW intent on the package
        // address from the data.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/download/xxa-1.1.0.apk", browser.getData().toString());

        // The same dialog is shown again so that the other button can be pressed.
        dialog.show();
        // The positive button records version code 2 under ignore_version.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, KSettings.defaultSettings().getInt("ignore_version", 0));
        // Clears the recorded dialog so that the assertion below only sees dialogs from the second
        // launch. That launch waits for its full table and then offers nothing for the ignored
        // version.
        ShadowAlertDialog.reset();
        IndexActivity again = launchSynced();
        waitFor(() -> ((TableLayout) again.findViewById(R.id.weatherTableView)).getChildCount() == 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upToDateAppGetsNoOffer() throws Exception {
        // Lowering the server's version code to 1 means the app gets no offer.
        writeData(data().replace("version.code=2", "version.code=1"));
        launchSynced();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionsMenuOpensSettingsAndExits() {
        IndexActivity index = launchSynced();
        // Menu item 1 opens SettingsActivity and menu item 0 exits.
        shadowOf(index).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertExits(() -> shadowOf(index).clickMenuItem(0));
        assertTrue(index.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        IndexActivity index = launchSynced();
        // The first back press only shows the toast and leaves the activity running. A second
        // press right after it finishes the activity.
        index.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertTrue(!index.isFinishing());
        assertExits(index::onBackPressed);
        assertTrue(index.isFinishing());
    }
}
