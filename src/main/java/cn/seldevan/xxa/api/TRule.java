/*
 * Caches each city's daily lists of restricted tail numbers in the rules table and reads them
 * back. sync fetches 30 days, starting at the latest day already stored for the current city or at
 * today when none is stored, and inserts only days not yet present. Numbers are stored as a
 * comma-joined string and split back into integers on read.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KDate;
import cn.seldevan.lib.utils.KString;
import cn.seldevan.lib.utils.YunApiRequest;

import kitchen.KLog;
import kitchen.db.KCursor;
import kitchen.db.KDb;
import kitchen.db.KStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRule {
	
	public static final String TABLE = "rules";

	public static void sync(final SyncDelegate delegate){
		final int currentCityId = TCity.getCurrentCityId();
		TCity city = TCity.getCity(currentCityId);
		// Province id 0 means the current city row was not found, so no request is made.
		if(city.getProvinceId() == 0) {
			delegate.doFinish(false);
		} else {
			String startDay = KDate.now().format("Y-m-d");
			KStatement stmt = KDb.defaultDb().getStatement(TABLE);
			stmt.where("city_id=" + currentCityId);
			// Sorting by day in descending order picks the latest stored day, so each sync resumes
			// there; that day is requested again but skipped below because it is already present.
			stmt.desc("day");
			stmt.result("day");
			KCursor cursor = stmt.findOne();
			if(cursor.next()) {
				startDay = cursor.getString("day");
			}
			cursor.close();
			
			YunApiRequest req = new YunApiRequest("/api/restriction/data/restrictions");
			req.setParam("province_id", city.getProvinceId());
			req.setParam("city_id", city.getCityId());
			req.setParam("day_from", startDay);
			req.setParam("days", 30);
			req.sendWithToken(new KApiDelegate() {
				
				@Override
				public void onFail(KApiRequest request) {
					delegate.doFinish(false);
				}
				
				@Override
				public void onComplete(KApiRequest request) {
					if(request.getResponseApi().success()) {
						try {
							JSONArray restrictions = request.getResponseApi().getData().getJSONArray("restrictions");
							for(int i = 0;i < restrictions.length();i ++){
								JSONObject res = restrictions.getJSONObject(i);
								String day = res.getString("day");
								JSONArray numbers = res.getJSONArray("numbers");
								KStatement stmt = KDb.defaultDb().getStatement(TABLE);
								stmt.where("day=" + quote(day) + " AND city_id=" + currentCityId);
								KCursor cursor = stmt.findOne();
								// Existing days are left untouched, so a list the server changes
								// for a day that is already stored is not picked up.
								if(cursor.count() == 0) {
									// Each number is read as an int, so [3, 8] is stored as "3,8"
									// and an empty array is stored as an empty string.
									String[] tmps = new String[numbers.length()];
									for(int j = 0;j < numbers.length();j ++){
										tmps[j] = String.valueOf(numbers.getInt(j));
									}
									KStatement stmt2 = KDb.defaultDb().getStatement(TABLE);
									stmt2.attr("city_id", currentCityId);
									stmt2.attr("numbers", KString.join(tmps, ","));
									stmt2.attr("day", day);
									stmt2.insert();
								}
								cursor.close();
							}
							delegate.doFinish(true);
						} catch (JSONException e) {
							KLog.e(e);
							delegate.doFinish(false);
						}
					} else {
						delegate.doFinish(false);
					}
				}
			});
		}
	}
	
	public static void getNumbersForCity(int cityId, String day, GetNumbersForCityDelegate delegate){
		KStatement stmt = KDb.defaultDb().getStatement(TABLE);
		stmt.where("city_id="+cityId + " AND day=" + quote(day));
		KCursor cursor = stmt.findOne();
		if(cursor.next()){
			String numbers = cursor.getString("numbers");
			// An empty string is the stored form of a day with no restricted numbers, reported as
			// found with an empty array.
			if(numbers.length() == 0) {
				delegate.doFinish(true, new Integer[]{});
			} else {
				String[] numbers2 = numbers.split(",");
				Integer[] results = new Integer[numbers2.length];
				for(int i = 0;i < numbers2.length;i ++){
					results[i] = Integer.parseInt(numbers2[i]);
				}
				delegate.doFinish(true, results);
			}
		} else {
			// A missing row yields false with an empty array rather than null.
			delegate.doFinish(false, new Integer[]{});
		}
		cursor.close();
	}
	
	/**
	 * Doubles embedded single quotes, so O'x becomes 'O''x'.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	public interface SyncDelegate {
		public void doFinish(boolean done);
	}
	
	public interface GetNumbersForCityDelegate {
		public void doFinish(boolean done, Integer[] tailNumbers);
	}
	
	
}
