/*
 * Tests for the month calendar screen. openCalendar rewrites city 1's rules so weekday(0)
 * restricts 4 and 9 and weekday(2) restricts 1, 2 and 3, stores tail number 4, then launches,
 * syncs and taps from the index into CalendarActivity. days lists the grid's day buttons, cell
 * steps the shown month with the next or previous handler until the target day's month is shown
 * and then indexes into that list, and numbers reads the restriction strip. Every test must call
 * openCalendar first, because all helpers read the _calendar field it sets.
 */
package cn.seldevan.xxa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldevan.xxa.AppTestCase;
import cn.seldevan.xxa.R;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CalendarActivityTest extends AppTestCase {

    private CalendarActivity _calendar;

    private CalendarActivity openCalendar() throws Exception {
        // Removes every existing city 1 rule line before adding the two new ones. The tests below
        // treat weekday(0) as today and weekday(2) as two days later, so tomorrow has no rule
        // line.
        writeData(data().replaceAll("city\\.1\\.rule\\..*\n", "")
                + "city.1.rule." + weekday(0) + "=4,9\ncity.1.rule." + weekday(2) + "=1,2,3\n");
        // Tail 4 is among today's 4 and 9, which is why numbers() for today expects a marker just
        // before "4".
        prefs().edit().putString("tail_number", "4").commit();
        IndexActivity index = launchSynced();
        click(index, "doCalendar");
        _calendar = next(index);
        // Waits because the grid may still be empty right after the screen opens; cell() would
        // otherwise index past the end of days().
        waitFor(() -> days().size() > 0);
        return _calendar;
    }

    private List<Button> days() {
        List<Button> days = new ArrayList<>();
        ViewGroup grid = (ViewGroup) _calendar.findViewById(R.id.calendarView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only Button children count as day cells, so index 0 is the first shown day.
            if (grid.getChildAt(i) instanceof Button) {
                days.add((Button) grid.getChildAt(i));
            }
        }
        return days;
    }

    /** Moves the calendar to the day's month and returns that day's cell. */
    private Button cell(LocalDate day) {
        // Splitting the label, which has the form year年month月, on 年 and 月 leaves the year in
        // shown[0] and the month in shown[1].
        String[] shown = text(_calendar, R.id.monthText).split("[年月]");
        // Signed distance in months. With December shown and a day in January of the next year, it
        // is 1*12 + 1 - 12 = 1, so doNextMonth is clicked once.
        int months = (day.getYear() - Integer.parseInt(shown[0])) * 12 + day.getMonthValue() - Integer.parseInt(shown[1]);
        for (int i = 0; i < Math.abs(months); i++) {
            click(_calendar, months > 0 ? "doNextMonth" : "doPrevMonth");
        }
        LocalDate first = day.withDayOfMonth(1);
        // The grid starts on the Sunday on or before the 1st. getDayOfWeek runs from 1 (Monday) to
        // 7 (Sunday), so % 7 gives 0 for Sunday and 3 for Wednesday, which steps back three days.
        LocalDate start = first.minusDays(first.getDayOfWeek().getValue() % 7);
        // Each day after the start takes the next cell, so the 1st sits at the same index as lead
        // in the tests.
        return days().get((int) ChronoUnit.DAYS.between(start, day));
    }

    /** What the numbers area shows: its texts, and "*" just before each marked number. */
    private List<String> numbers() {
        // The strip is only read once it is visible, because a tap may refill it later.
        waitFor(() -> _calendar.findViewById(R.id.numbersView).getVisibility() == View.VISIBLE);
        List<String> shown = new ArrayList<>();
        ViewGroup numbers = (ViewGroup) _calendar.findViewById(R.id.numbersView);
        for (int i = 0; i < numbers.getChildCount(); i++) {
            View view = numbers.getChildAt(i);
            if (view instanceof TextView) {
                shown.add(((TextView) view).getText().toString());
            } else {
                assertEquals(R.drawable.calendar_number_background_2x, imageOf((ImageView) view));
                shown.add("*");
            }
        }
        return shown;
    }

    @Test
    public void monthInWholeWeeksWithTodaySelected() throws Exception {
        openCalendar();
        LocalDate today = LocalDate.now();
        assertEquals("北京", text(_calendar, R.id.cityNameText));
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月", text(_calendar, R.id.monthText));
        List<Button> days = days();
        // The count of previous-month days shown before the 1st. It is 0 when the month starts on
        // a Sunday.
        int lead = today.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        // The grid always holds whole weeks.
        assertEquals(0, days.size() % 7);
        assertEquals("01", days.get(lead).getText().toString());
        // Days of the shown month are opaque white, while days of the neighbouring months are
        // half-transparent white (alpha 0x80).
        assertEquals(0xFFFFFFFF, days.get(lead).getCurrentTextColor());
        // The last cell is only checked when it lies past the month's end, that is, when the final
        // week is padded with next month's days.
        if (lead + today.lengthOfMonth() < days.size()) {
            assertEquals(0x80FFFFFF, days.get(days.size() - 1).getCurrentTextColor());
        }
        if (lead > 0) {
            assertEquals(0x80FFFFFF, days.get(0).getCurrentTextColor());
        }
        // Today starts selected, which shows as a translucent black background.
        assertEquals(0x59000000, ((ColorDrawable) cell(today).getBackground()).getColor());
        assertEquals(List.of("*", "4", "9"), numbers());
    }

    @Test
    public void tappingADayShowsItsRestriction() throws Exception {
        openCalendar();
        LocalDate today = LocalDate.now();
        // Tapping a day moves the selection to it and refills the strip with that day's numbers.
        cell(today.plusDays(2)).performClick();
        assertEquals(0x59000000, ((ColorDrawable) cell(today.plusDays(2)).getBackground()).getColor());
        assertEquals(List.of("1", "2", "3"), numbers());
        cell(today.plusDays(1)).performClick();
        // A day without a rule line reads 不限行, while yesterday, which the data does not cover,
        // reads 暂无数据.
        assertEquals(List.of("不限行"), numbers());
        cell(today.minusDays(1)).performClick();
        assertEquals(List.of("暂无数据"), numbers());
    }

    @Test
    public void monthsWrapAroundTheYear() throws Exception {
        openCalendar();
        int year = LocalDate.now().getYear();
        // From month m this clicks 13 - m times. Starting in October, that is 3 clicks (November,
        // December, January), which always ends on January of the next year.
        for (int month = LocalDate.now().getMonthValue(); month <= 12; month++) {
            click(_calendar, "doNextMonth");
        }
        assertEquals((year + 1) + "年1月", text(_calendar, R.id.monthText));
        assertEquals("01", days().get(LocalDate.of(year + 1, 1, 1).getDayOfWeek().getValue() % 7).getText().toString());
        click(_calendar, "doPrevMonth");
        assertEquals(year + "年12月", text(_calendar, R.id.monthText));
        // Twelve more steps back from December land on December of the previous year.
        for (int month = 12; month >= 1; month--) {
            click(_calendar, "doPrevMonth");
        }
        assertEquals((year - 1) + "年12月", text(_calendar, R.id.monthText));
        assertTrue(days().size() % 7 == 0);
    }
}
