/*
 * Reads the user's saved tail numbers from settings as a comma-separated string and returns them
 * as integers, or an empty list when the setting is unset or empty.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KSettings;

import java.util.ArrayList;
import java.util.List;

public class TSettings {

	public static List<Integer> getTailNumbers(){
		String tailNumbers = KSettings.defaultSettings().getString("tail_number", null);
		List<Integer> tailNumbers2 = new ArrayList<Integer>();
		if(tailNumbers != null && tailNumbers.length() > 0) {
			for(String tn : tailNumbers.split(",")) {
				tailNumbers2.add(Integer.parseInt(tn));
			}
		}
		return tailNumbers2;
	}
}
