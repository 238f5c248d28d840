/*
 * Tests for the settings screen and the screens it opens. openSettings launches and syncs the
 * index and taps into SettingsActivity, rows reads a brands or tail table as each row's text plus
 * a check mark, and tapRow clicks one row. The tests cover navigation and back, how stored choices
 * appear, fetching and choosing a brand, toggling tail digits, the reminder switch, the help and
 * about texts, and sending feedback with and without the server. Some tests call onStop and then
 * onStart on SettingsActivity so it shows values that a child screen stored.
 */
package cn.seldevan.xxa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.R;

import java.util.ArrayList;
import java.util.List;

import kitchen.db.KCursor;
import kitchen.db.KDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestCase {

    private SettingsActivity openSettings() {
        IndexActivity index = launchSynced();
        click(index, "doSettings");
        return next(index);
    }

    /** The rows of a brands or tail table: its text, and whether it has the check mark. */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        TableLayout table = (TableLayout) activity.findViewById(R.id.tableView);
        for (int i = 0; i < table.getChildCount(); i++) {
            // The first child of each table row is its cell. Child 1 holds the text, and a third
            // child, when present, must be the check mark.
            ViewGroup cell = (ViewGroup) ((ViewGroup) table.getChildAt(i)).getChildAt(0);
            String row = ((TextView) cell.getChildAt(1)).getText().toString();
            if (cell.getChildCount() > 2) {
                assertEquals(R.drawable.common_check_marker_2x, imageOf((ImageView) cell.getChildAt(2)));
                // A checked row reads, for example, "3 ✓".
                row += " ✓";
            }
            rows.add(row);
        }
        return rows;
    }

    private static void tapRow(Activity activity, int i) {
        ((TableLayout) activity.findViewById(R.id.tableView)).getChildAt(i).performClick();
    }

    @Test
    public void eachScreenOpensFromItsButtonAndBackClosesIt() {
        IndexActivity index = launchSynced();
        click(index, "doCalendar");
        Activity calendar = next(index);
        click(calendar, "doBack");
        assertTrue(calendar.isFinishing());
        click(index, "doSettings");
        SettingsActivity settings = next(index);
        // The two arrays pair up by index: each handler must open the screen class at the same
        // position.
        String[] handlers = {"doBrands", "doTail", "doHelp", "doAdvice", "doAbout"};
        Class<?>[] screens = {BrandsActivity.class, TailActivity.class, HelpActivity.class, AdviceActivity.class, AboutActivity.class};
        for (int i = 0; i < handlers.length; i++) {
            click(settings, handlers[i]);
            // next(settings) gives the activity that settings has just started.
            Activity screen = next(settings);
            assertEquals(screens[i], screen.getClass());
            click(screen, "doBack");
            assertTrue(screen.isFinishing());
        }
        click(settings, "doBack");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowTheStoredChoices() {
        // Before launch, stores tail digits 3 and 8, brand id 2 and reminders off.
        prefs().edit().putString("tail_number", "3,8").putInt("brand_id", 2).putBoolean("can_notify", false).commit();
        IndexActivity index = launchSynced();
        // Puts brand 2 directly into the local brands table, so its name can be shown when
        // settings opens.
        KDb.defaultDb().getStatement("brands").attr("id", 2).attr("name", "宝马").attr("first_letter", "B").insert();
        click(index, "doSettings");
        SettingsActivity settings = next(index);
        assertEquals("宝马", text(settings, R.id.brandText));
        // Stored tail digits are joined with 和 for display, so 3,8 shows as 3和8.
        assertEquals("3和8", text(settings, R.id.tailNumberText));
        // With can_notify false, the disable button shows and the enable button is hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifyDisableButton).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.notifyEnableButton).getVisibility());
    }

    @Test
    public void brandsAreFetchedOnceStoredAndChosen() throws Exception {
        SettingsActivity settings = openSettings();
        // No brand is stored yet, so the brand text is empty.
        assertEquals("", text(settings, R.id.brandText));
        click(settings, "doBrands");
        BrandsActivity brands = next(settings);
        // Waits for the five fetched brands to fill the table.
        waitFor(() -> ((TableLayout) brands.findViewById(R.id.tableView)).getChildCount() == 5);
        // Each row reads the first letter, a space and the name.
        assertEquals(List.of("A 奥迪", "B 宝马", "B 本田", "D 大众", "F 丰田"), rows(brands));
        // The fetched brands are also stored in the local brands table; the cursor is closed after
        // counting.
        KCursor stored = KDb.defaultDb().getStatement("brands").findAll();
        assertEquals(5, stored.count());
        stored.close();

        // Tapping a row stores that brand, confirms with a toast and checks the row.
        tapRow(brands, 1);
        assertEquals("已成功保存", ShadowToast.getTextOfLatestToast());
        assertEquals("B 宝马 ✓", rows(brands).get(1));
        tapRow(brands, 3);
        // Tapping row 3 moves the single check mark to 大众 and stores its id, 4.
        assertEquals(List.of("A 奥迪", "B 宝马", "B 本田", "D 大众 ✓", "F 丰田"), rows(brands));
        assertEquals(4, KSettings.defaultSettings().getInt("brand_id", 0));

        // The table answers from now on, even with the server gone.
        stopServer();
        click(brands, "doBack");
        click(settings, "doBrands");
        assertEquals("D 大众 ✓", rows(next(settings)).get(3));
        // Cycling onStop and onStart makes the settings screen show the newly stored brand's name.
        settings.onStop();
        settings.onStart();
        assertEquals("大众", text(settings, R.id.brandText));
    }

    @Test
    public void tailNumbersToggleAndAreStoredSorted() {
        SettingsActivity settings = openSettings();
        click(settings, "doTail");
        TailActivity tail = next(settings);
        // Taps 8, 3, then 5 twice. The second tap on 5 removes it again, and the stored list is
        // sorted, giving 3,8 rather than 8,3.
        tapRow(tail, 8);
        tapRow(tail, 3);
        tapRow(tail, 5);
        tapRow(tail, 5);
        assertEquals("3,8", KSettings.defaultSettings().getString("tail_number", null));
        assertEquals("已成功保存", ShadowToast.getTextOfLatestToast());
        // Row i holds digit i, and only the stored digits are checked.
        assertEquals(List.of("0", "1", "2", "3 ✓", "4", "5", "6", "7", "8 ✓", "9"), rows(tail));
        settings.onStop();
        settings.onStart();
        assertEquals("3和8", text(settings, R.id.tailNumberText));
    }

    @Test
    public void reminderSwitchFlips() {
        SettingsActivity settings = openSettings();
        // Nothing is stored yet, and the enable button shows, so reminders count as on at first.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifyEnableButton).getVisibility());
        // Each doNotify flips can_notify. Turning reminders off shows the plain toast.
        click(settings, "doNotify");
        assertFalse(KSettings.defaultSettings().getBoolean("can_notify", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifyDisableButton).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.notifyEnableButton).getVisibility());
        assertEquals("已成功保存", ShadowToast.getTextOfLatestToast());
        click(settings, "doNotify");
        assertTrue(KSettings.defaultSettings().getBoolean("can_notify", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifyEnableButton).getVisibility());
        // Turning reminders back on adds to the toast that the reminder comes the day before a
        // restricted day.
        assertEquals("已成功保存，我们会在您的爱车被限行的前一天提示您", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsTheCityDescription() {
        SettingsActivity settings = openSettings();
        click(settings, "doHelp");
        // The help screen shows the current city's description from the synced data.
        assertEquals("工作日7时至20时，五环路以内（不含五环路）按尾号限行，周末不限行。", text(next(settings), R.id.descriptionText));
    }

    @Test
    public void aboutShowsTheVersionName() {
        SettingsActivity settings = openSettings();
        click(settings, "doAbout");
        // The about screen shows the app's version name after a 版本 label.
        assertEquals("版本: 1.0.0", text(next(settings), R.id.versionText));
    }

    private static String submitAdvice(AdviceActivity advice, String description) {
        // Clears the recorded dialog first, so the wait only ends on the dialog that this submit
        // raises, and then returns that dialog's message.
        ShadowAlertDialog.reset();
        ((EditText) advice.findViewById(R.id.descriptionField)).setText(description);
        click(advice, "doSubmit");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void feedbackIsCheckedSentAndThanked() {
        SettingsActivity settings = openSettings();
        click(settings, "doAdvice");
        AdviceActivity advice = next(settings);
        // Text made only of spaces is refused with a prompt to enter advice.
        assertEquals("请输入您的建议", submitAdvice(advice, "  "));
        assertEquals("感谢您的建议，我们会加倍努力！", submitAdvice(advice, "希望增加更多城市"));
        // The thank-you dialog leaves the screen open; only its positive button finishes it.
        assertFalse(advice.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(advice.isFinishing());
    }

    @Test
    public void feedbackThatFailsKeepsTheText() {
        SettingsActivity settings = openSettings();
        click(settings, "doAdvice");
        AdviceActivity advice = next(settings);
        stopServer();
        // Counts the dialogs shown before submitting, to check afterwards that exactly one more
        // was shown.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        assertEquals("抱歉，由于网络问题，建议发送失败，请稍后再试", submitAdvice(advice, "希望增加更多城市"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        // After the failure, the typed text stays in the field and the screen stays open.
        assertEquals("希望增加更多城市", ((EditText) advice.findViewById(R.id.descriptionField)).getText().toString());
        assertFalse(advice.isFinishing());
    }
}
