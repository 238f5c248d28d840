/*
 * Lets the user pick any set of tail digits 0 to 9, each shown as a row with a check mark when
 * chosen. Each tap toggles a digit, sorts the list, saves it as a comma-separated string under
 * "tail_number", the key the calendar and settings screens read, and rebuilds all rows.
 */
package cn.seldevan.xxa.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.seldevan.lib.utils.Converter;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.lib.utils.KString;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TailActivity extends BaseActivity {

	/**
	 * Selected digits, kept free of duplicates because taps only add a missing digit or remove a
	 * present one.
	 */
	private List<Integer> _tailNumbers = new ArrayList<Integer>();
	
	@Override
	public void onBefore() {
		display(R.layout.settings_tail);
	}

	@Override
	public void onLoad() {
		// Replaces the empty initial list with the saved digits before the first build.
		_tailNumbers = TSettings.getTailNumbers();
		_refresh();
	}
	
	@Override
	public void onUnload() {
		
	}
	
	/**
	 * Discards and recreates all ten rows, so check marks always match _tailNumbers.
	 */
	public void _refresh() {
		
		TableLayout table = (TableLayout) findViewById(R.id.tableView);
		table.removeAllViews();
		
		for (int i = 0; i <= 9; i++) {
			
			TableRow row = new TableRow(this);
			RelativeLayout contentView = new RelativeLayout(this);
			contentView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.addView(contentView);
			
			ImageView background = new ImageView(this);
			background.setImageResource(R.drawable.settings_table_row_background_2x);
			RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(272), Converter.dpToPx(42));
			background.setLayoutParams(backgroundLayoutParams);
			background.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(background);
			
			TextView numberText = new TextView(this);
			numberText.setText(String.valueOf(i));
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			textLayoutParams.leftMargin = Converter.dpToPx(12);
			numberText.setLayoutParams(textLayoutParams);
			numberText.setTextSize(15);
			numberText.setTextColor(getResources().getColor(R.color.white));
			contentView.addView(numberText);

			// Only chosen digits get a check marker aligned to the row's right edge.
			if (_tailNumbers.contains(i)) {
				ImageView indicator = new ImageView(this);
				RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(20), Converter.dpToPx(20));
				indicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				indicatorLayoutParams.rightMargin = Converter.dpToPx(12);
				indicator.setLayoutParams(indicatorLayoutParams);
				indicator.setImageResource(R.drawable.common_check_marker_2x);
				indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
				contentView.addView(indicator);
			}
			
			final int tailNumber = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (_tailNumbers.contains(tailNumber)) {
						// Boxing makes remove delete by value; remove(int) would delete by list
						// position instead.
						_tailNumbers.remove(new Integer(tailNumber));
					} else {
						_tailNumbers.add(tailNumber);
					}
					// Sorts ascending so the saved string reads in order, e.g. taps on 7 then 2
					// save "2,7"; the comparator never returns 0, which is harmless as the list
					// has no duplicates.
					Collections.sort(_tailNumbers, new Comparator<Integer>() {
						@Override
						public int compare(Integer integer1, Integer integer2) {
							return integer1 > integer2 ? 1 : -1;
						}
					});
					String[] numbersStrings = new String[_tailNumbers.size()];
					for (int j = 0; j < _tailNumbers.size(); j++) {
						numbersStrings[j] = String.valueOf(_tailNumbers.get(j));
					}
					String s = KString.join(numbersStrings, ",");
					// An empty selection saves an empty string, which the other screens treat as
					// no tail numbers.
					KSettings.defaultSettings().updateString("tail_number", s);
					
					toast("已成功保存");
					// Rebuilds the rows so the tapped row's check marker appears or disappears.
					_refresh();
				}
			});
			
			table.addView(row);
		}
	}
}
