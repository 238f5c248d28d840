/*
 * Shows a month grid of day buttons for the current city and, for the chosen day, the restricted
 * tail numbers fetched for that city and date. onLoad sets the year, month and selected day from
 * today and defers _refreshCalendar until the layout has a width. _refreshCalendar clears the grid
 * and calls _renderDay for each cell in order; each cell highlights itself when it matches the
 * shared selection fields, and a click moves that highlight. Highlighting calls
 * _renderTailNumbers, which rebuilds the numbers area below the grid from the request's callback
 * and marks any of the user's saved tail numbers.
 */
package cn.seldevan.xxa.activities;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seldevan.lib.utils.Converter;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TCity;
import cn.seldevan.xxa.api.TRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarActivity extends BaseActivity {

	/**
	 * The one cell currently drawn dark; its background is cleared before another cell takes the
	 * highlight, so at most one cell looks selected.
	 */
	private Button _lastSelectedButton;
	/**
	 * Month is kept 1-based (1 to 12); it is converted to Calendar's zero-based month only when
	 * building dates.
	 */
	private int _year = 0;
	private int _month = 0;
	/**
	 * Position of the next cell in the grid, reset by each refresh and advanced by _renderDay,
	 * which turns it into a row and column.
	 */
	private int _dayIndex = 0;
	/**
	 * Total cells in the grid for the shown month, used to tell the last row's separator from the
	 * others.
	 */
	private int _daysCount = 0;
	/**
	 * Day of month to highlight after a refresh; it is kept across month changes, so paging from
	 * the 15th selects the 15th of the new month, and nothing is selected if that month is
	 * shorter.
	 */
	private int _selectedDay = 0;
	
	@Override
	public void onBefore() {
		display(R.layout.calendar);
	}
	
	@Override
	public void onLoad() {
		
		TextView cityNameText = (TextView) findViewById(R.id.cityNameText);
		cityNameText.setText(TCity.getCityName(TCity.getCurrentCityId()));
		
		_year = KDate.now().get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to match the 1-based _month.
		_month = KDate.now().get(Calendar.MONTH) + 1;
		_selectedDay = KDate.now().get(Calendar.DAY_OF_MONTH);
		final RelativeLayout calendarView = (RelativeLayout) findViewById(R.id.calendarView);
		// Deferred until after layout because _renderDay sizes cells from the grid's width, which
		// is still 0 before the first layout pass.
		calendarView.post(new Runnable() {
			@Override
			public void run() {
				_refreshCalendar();
			}
		});
	}
	
	public void doPrevMonth(View sender) {

		// Going back from month 1 wraps to month 12 of the year before; doNextMonth mirrors this
		// from 12 to 1.
		_month--;
		if (_month == 0) {
			_month = 12;
			_year--;
		}
		_refreshCalendar();
	}
	
	public void doNextMonth(View sender) {
		
		_month++;
		if (_month == 13) {
			_month = 1;
			_year++;
		}
		_refreshCalendar();
	}
	
	private void _refreshCalendar() {
		
		_dayIndex = 0;
		_daysCount = 0;
		
		TextView monthText = (TextView) findViewById(R.id.monthText);
		monthText.setText(_year + "年" + _month + "月");
		
		KDate date = new KDate();
		date.set(Calendar.YEAR, _year);
		// Day 1 first, so that a later day of today's month cannot roll the month over.
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.MONTH, _month - 1);
		// Number of days in the shown month, as reported by getMax.
		int days = date.getMax(Calendar.DAY_OF_MONTH);
		date.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar numbers weekdays from Sunday = 1 to Saturday = 7, so the grid's first column is
		// Sunday.
		int firstWeekday = date.get(Calendar.DAY_OF_WEEK);
		int prevYear = _year;
		int prevMonth = _month - 1;
		if (prevMonth == 0) {
			prevMonth = 12;
			prevYear--;
		}
		// Built only to read how many days the previous month has, for the leading cells.
		KDate prevDate = new KDate(prevYear, prevMonth - 1, 1);
		date.set(Calendar.DAY_OF_MONTH, days);
		int lastWeekday = date.get(Calendar.DAY_OF_WEEK);
		int nextYear = _year;
		int nextMonth = _month + 1;
		if (nextMonth == 13) {
			nextMonth = 1;
			nextYear++;
		}
		
		RelativeLayout calendarView = (RelativeLayout) findViewById(R.id.calendarView);
		calendarView.removeAllViews();
		
		// Full weeks: trailing days of the previous month, this month, leading days of the next month
		_daysCount = (firstWeekday - 1) + days + (7 - lastWeekday);
		int i;
		// Example: a 30-day month starting on Wednesday (4) and ending on Thursday (5) gives 3 +
		// 30 + 2 = 35 cells; this loop renders the previous month's last three days (e.g. 29, 30,
		// 31) in ascending order.
		for (i = firstWeekday - 2; i >= 0; i--) {
			_renderDay(prevYear, prevMonth, prevDate.getMax(Calendar.DAY_OF_MONTH) - i);
		}
		for (i = 1; i <= days; i++) {
			_renderDay(_year, _month, i);
		}
		for (i = 1; i <= (7 - lastWeekday); i++) {
			_renderDay(nextYear, nextMonth, i);
		}
	}
	
	private void _renderDay(final int year, final int month, final int day) {
		
		RelativeLayout calendarView = (RelativeLayout) findViewById(R.id.calendarView);
		// Cells are square, one seventh of the grid's width.
		final int cellWidth = calendarView.getWidth() / 7;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, cellWidth);
		// Example: cell index 9 lands in column 9 % 7 = 2 and row 9 / 7 = 1.
		layoutParams.leftMargin = (_dayIndex % 7) * cellWidth;
		layoutParams.topMargin = (_dayIndex / 7) * cellWidth;
		
		final Button button = new Button(this);
		button.setLayoutParams(layoutParams);
		button.setText(String.format("%02d", day));
		button.setBackgroundColor(getResources().getColor(R.color.clear));
		button.setTextSize(14);
		// Days from the neighbouring months are drawn in half-transparent white.
		if (month == _month) {
			button.setTextColor(getResources().getColor(R.color.white));
		} else {
			button.setTextColor(0x80FFFFFF);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_lastSelectedButton != null) {
					_lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.clear));
				}
				// Semi-transparent black marks the selected cell.
				view.setBackgroundColor(0x59000000);
				_lastSelectedButton = (Button) view;
				// The request is made before _selectedDay is stored, so the selection survives
				// refreshes only through this assignment.
				_renderTailNumbers(year, month, day);
				_selectedDay = day;
			}
		});
		// Runs after the cell is attached, selecting it only if it is in the shown month and
		// matches _selectedDay; cells of adjacent months never match because their month differs.
		button.post(new Runnable() {
			@Override
			public void run() {
				if (year == _year && month == _month && day == _selectedDay) {
					if (_lastSelectedButton != null) {
						_lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.clear));
					}
					button.setBackgroundColor(0x59000000);
					_lastSelectedButton = button;
					_renderTailNumbers(year, month, day);
				}
			}
		});
		calendarView.addView(button);
		
		// A separator goes under each completed row (cell indexes 6, 13, 20, ...); the final row
		// gets a different image from the rows above it.
		if (_dayIndex > 0 && (_dayIndex + 1) % 7 == 0) {
			if (_dayIndex == _daysCount - 1) {
				ImageView separator = new ImageView(this);
				separator.setImageResource(R.drawable.calendar_separator_2x);
				RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(320), Converter.dpToPx(1));
				separatorLayoutParams.topMargin = layoutParams.topMargin + cellWidth;
				separatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				separator.setLayoutParams(separatorLayoutParams);
				calendarView.addView(separator);
			} else {
				ImageView separator = new ImageView(this);
				separator.setImageResource(R.drawable.calendar_separator2_2x);
				RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(320), Converter.dpToPx(1));
				separatorLayoutParams.topMargin = layoutParams.topMargin + cellWidth;
				separatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				separator.setLayoutParams(separatorLayoutParams);
				calendarView.addView(separator);
			}
		}
		
		_dayIndex++;
	}
	
	private void _renderTailNumbers(final int year, final int month, final int day) {
		
		final CalendarActivity activity = this;
		final List<Integer> myNumbers = new ArrayList<Integer>();
		// Saved tail numbers are a comma-separated list such as "3,8"; each part is parsed with
		// Integer.parseInt, which throws on any non-numeric part.
		String tailNumbers = KSettings.defaultSettings().getString("tail_number", null);
		if (tailNumbers != null && tailNumbers.length() > 0) {
			String[] numberStrings = tailNumbers.split(",");
			for (int i = 0; i < numberStrings.length; i++) {
				String numberString = numberStrings[i];
				myNumbers.add(Integer.parseInt(numberString));
			}
		}
		
		// The date is sent zero-padded as year-month-day with four, two and two digits.
		TRule.getNumbersForCity(TCity.getCurrentCityId(), String.format("%04d-%02d-%02d", year, month, day), new TRule.GetNumbersForCityDelegate() {
			
			@Override
			public void doFinish(boolean success, Integer[] numbers) {
				
				final RelativeLayout numbersView = (RelativeLayout) findViewById(R.id.numbersView);
				numbersView.removeAllViews();
				
				RelativeLayout contentView = (RelativeLayout) findViewById(R.id.contentView);
				RelativeLayout calendarView = (RelativeLayout) findViewById(R.id.calendarView);
				// The numbers area is resized to fill the space from the grid's bottom edge to the
				// bottom of the content view.
				int topMargin = calendarView.getHeight() + calendarView.getTop();
				int height = contentView.getHeight() - topMargin;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				layoutParams.topMargin = topMargin;
				numbersView.setLayoutParams(layoutParams);
				
				// A negative height falls back to 170 for font sizing only; the layout above still
				// uses the computed value.
				height = height < 0 ? 170 : height;
				// Font size scales with the available height: with 300 px, "no data" text gets 50,
				// the "no restriction" text 60, and numbers 100.
				float fontSize = height / 6;
				String text = "暂无数据";
				boolean isNumbers = false;
				if (success) {
					// A successful reply with no numbers means no restriction that day, and a
					// failed reply keeps the "no data" text.
					if (numbers.length == 0) {
						text = "不限行";
						fontSize = height / 5;
					} else {
						isNumbers = true;
						fontSize = height / 3;
					}
				}
				
				if (!isNumbers) {
					TextView textView = new TextView(activity);
					textView.setText(text);
					textView.setTextSize(fontSize);
					RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					textView.setLayoutParams(textLayoutParams);
					numbersView.addView(textView);
				} else {
					final TextView[] numberTexts = new TextView[numbers.length];
					for (int i = 0; i < numbers.length; i++) {
						TextView textView = new TextView(activity);
						textView.setText(String.valueOf(numbers[i]));
						textView.setTextSize(fontSize);
						RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						textView.setLayoutParams(textLayoutParams);
						numberTexts[i] = textView;
						numbersView.addView(textView);
					}
					
					final int spaceWidth = Converter.dpToPx(20);
					// Hidden until the posted task has measured and placed the numbers, so they do
					// not first appear unpositioned.
					numbersView.setVisibility(View.INVISIBLE);
					// Center the numbers horizontally once their widths are measured
					numberTexts[numberTexts.length - 1].post(new Runnable() {

						@Override
						public void run() {
							int width = 0;
							int i;
							for (i = 0; i < numberTexts.length; i++) {
								width += numberTexts[i].getWidth();
							}
							// Example: three numbers 60 px wide with 40 px spacing total 260 px;
							// in a 720 px view the first starts at 230, then 330 and 430.
							width += (numberTexts.length - 1) * spaceWidth;
							int left = (numbersView.getWidth() - width) / 2;
							int numberLeft = left;
							for (i = 0; i < numberTexts.length; i++) {
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) numberTexts[i].getLayoutParams();
								layoutParams.leftMargin = numberLeft;
								numberTexts[i].setLayoutParams(layoutParams);
								numberTexts[i].setPadding(0, 0, 0, Converter.dpToPx(10));
								// Matching uses Integer equality against the user's saved tail
								// numbers.
								if (myNumbers.contains(numbers[i])) {
									ImageView background = new ImageView(activity);
									background.setImageResource(R.drawable.calendar_number_background_2x);
									RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(numberTexts[i].getWidth(), numberTexts[i].getHeight());
									backgroundLayoutParams.leftMargin = numberLeft;
									backgroundLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
									background.setLayoutParams(backgroundLayoutParams);
									// Inserted at the number's own child index, so the background
									// sits beneath its text.
									numbersView.addView(background, numbersView.indexOfChild(numberTexts[i]));
								}
								numberLeft += (spaceWidth + numberTexts[i].getWidth());
							}
							numbersView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
	}
}
