/*
 * Static helpers that turn numbers and times into display text: pixels from dp using the bound
 * activity's screen density, and short time strings that show 今天 in place of today's date.
 */
package cn.seldevan.lib.utils;

import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class Converter {

    public static int dpToPx(int dp) {
	    DisplayMetrics display = KApp.defaultApp().getActivity().getResources().getDisplayMetrics();
	    float scale = display.density;
	    // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
	    return (int) (dp * scale + 0.5f);
	}
    
    public static String stringValue(double number) {
        // Only an all-zero fraction at the very end is removed: 2.0 becomes "2", 2.5 stays, and
        // 1.0E10 keeps its form.
        return String.valueOf(number).replaceAll("\\.0+$", "");
    }
    
    /**
     * Expects the keys day, hours and minutes, and any missing key leaves the result as "". Hours
     * 9 and minutes 5 on today's day give "今天 09:05".
     */
    public static String formatDateJSON(JSONObject time) {
        String result = "";
        try {
            boolean isToday = time.getString("day").equals(KDate.now().format("Y-m-d"));
            result = isToday ? String.format("今天 %02d:%02d", time.getInt("hours"), time.getInt("minutes")) : String.format("%s %02d:%02d", time.getString("day"), time.getInt("hours"), time.getInt("minutes"));
        } catch (JSONException e) {}
        
        return result;
    }
    
    public static String formatDateTime(int time) {
        KDate date = KDate.dateWithTime(time);
        boolean isToday = date.format("Y-m-d").equals(KDate.now().format("Y-m-d"));
        return isToday ? date.format("今天 H:i") : date.format("Y-m-d H:i");
    }
}
