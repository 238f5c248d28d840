/*
 * Shows the help layout with the description text for the current city.
 */
package cn.seldevan.xxa.activities;

import android.widget.TextView;

import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TCity;

public class HelpActivity extends BaseActivity {

	@Override
	public void onBefore() {
		display(R.layout.settings_help);
	}

	@Override
	public void onLoad() {
		TextView descriptionText = (TextView) findViewById(R.id.descriptionText);
		descriptionText.setText(TCity.getCityDescription(TCity.getCurrentCityId()));
	}
}
