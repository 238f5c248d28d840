/*
 * Settings screen showing the saved brand, tail numbers and notification switch from KSettings,
 * toggling notification and opening sub-screens. The notification state is shown by two image
 * buttons of which exactly one is visible.
 */
package cn.seldevan.xxa.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TBrand;

public class SettingsActivity extends BaseActivity {

	@Override
	public void onBefore() {
		display(R.layout.settings);
	}
	
	@Override
	public void onLoad() {
		TextView brandText = (TextView) findViewById(R.id.brandText);
		// A brand id of 0 or less, including the default when none is saved, shows an empty name.
		int brandId = KSettings.defaultSettings().getInt("brand_id", 0);
		if (brandId > 0) {
			brandText.setText(TBrand.getBrandName(brandId));
		} else {
			brandText.setText("");
		}
		
		TextView tailNumberText = (TextView) findViewById(R.id.tailNumberText);
		String tailNumbers = KSettings.defaultSettings().getString("tail_number", null);
		if (tailNumbers != null && tailNumbers.length() > 0) {
			// Stored as comma-separated digits; commas are replaced with a joining word for
			// display.
			tailNumberText.setText(tailNumbers.replace(",", "和"));
		} else {
			tailNumberText.setText("");
		}
		
		// Notification defaults to on when nothing is saved.
		boolean canNotify = KSettings.defaultSettings().getBoolean("can_notify", true);
		ImageButton disableNotifyButton = (ImageButton) findViewById(R.id.notifyDisableButton);
		ImageButton enableNotifyButton = (ImageButton) findViewById(R.id.notifyEnableButton);
		if (canNotify) {
			disableNotifyButton.setVisibility(View.GONE);
			enableNotifyButton.setVisibility(View.VISIBLE);
		} else {
			disableNotifyButton.setVisibility(View.VISIBLE);
			enableNotifyButton.setVisibility(View.GONE);
		}
	}
	
	public void doBrands(View sender) {
		redirect(BrandsActivity.class);
	}
	
	public void doTail(View sender) {
		redirect(TailActivity.class);
	}
	
	public void doNotify(View sender) {
		
		// Reads the stored value, inverts it and saves it before updating the buttons, so the
		// screen always reflects what was persisted.
		boolean canNotify = KSettings.defaultSettings().getBoolean("can_notify", true);
		if (canNotify) {
			canNotify = false;
		} else {
			canNotify = true;
		}
		KSettings.defaultSettings().updateBoolean("can_notify", canNotify);
		
		ImageButton disableNotifyButton = (ImageButton) findViewById(R.id.notifyDisableButton);
		ImageButton enableNotifyButton = (ImageButton) findViewById(R.id.notifyEnableButton);
		if (canNotify) {
			disableNotifyButton.setVisibility(View.GONE);
			enableNotifyButton.setVisibility(View.VISIBLE);
		} else {
			disableNotifyButton.setVisibility(View.VISIBLE);
			enableNotifyButton.setVisibility(View.GONE);
		}
		
		// Turning notification on shows a longer toast explaining the reminder is given the day
		// before the car is restricted.
		if (!canNotify) {
			toast("已成功保存");
		} else {
			Toast.makeText(this, "已成功保存，我们会在您的爱车被限行的前一天提示您", Toast.LENGTH_LONG).show();
		}
	}
	
	public void doHelp(View sender) {
		redirect(HelpActivity.class);
	}
	
	public void doAdvice(View sender) {
		redirect(AdviceActivity.class);
	}
	
	public void doAbout(View sender) {
		redirect(AboutActivity.class);
	}
}
