/*
 * Keeps a local cities table in step with the server and answers lookups from it. sync first asks
 * for a version string and downloads the full list only when it differs from the one stored in
 * settings; the new version is saved only after every entry has been written. Rows carry a state
 * flag: a refresh clears it on all rows and sets it again on each city the server still lists, so
 * the queries for active cities skip dropped ones. The current city is kept in settings as a local
 * row id, which is the key the lookups here and the rules table use.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.lib.utils.YunApiRequest;

import java.util.ArrayList;
import java.util.List;

import kitchen.KLog;
import kitchen.db.KCursor;
import kitchen.db.KDb;
import kitchen.db.KStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCity {
	
	/**
	 * Holds the local row id, which is distinct from the server's province and city ids; among
	 * these lookups only getAllCities fills it.
	 */
	private int _nativeId = 0;
	private int _provinceId = 0;
	private int _cityId = 0;
	private String _name = "";
	
	public TCity() {
		
	}
	
	public void setNativeId(int nativeId) {
		_nativeId = nativeId;
	}
	
	public int getNativeId() {
		return _nativeId;
	}
	
	public void setProvinceId(int provinceId) {
		_provinceId = provinceId;
	}
	
	public int getProvinceId() {
		return _provinceId;
	}
	
	public void setCityId(int cityId) {
		_cityId = cityId;
	}
	
	public int getCityId() {
		return _cityId;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	public static void sync(final SyncDelegate delegate) {
		YunApiRequest req = new YunApiRequest("/api/restriction/data/citiesVersion");
		req.sendWithToken(new KApiDelegate() {
			
			@Override
			public void onFail(KApiRequest request) {
				delegate.doFinish(false);
			}
			
			@Override
			public void onComplete(KApiRequest request) {
				if(request.getResponseApi().success()){
					try {
						String version = request.getResponseApi().getData().getString("version");
						final KSettings settings = KSettings.defaultSettings();
						String dbVersion = settings.getString("cities_version", null);
						// A null stored version means no list has been synced yet, so the full
						// download runs on first use.
						if(dbVersion == null || !dbVersion.equals(version)) {
							YunApiRequest req = new YunApiRequest("/api/restriction/data/cities");
							req.sendWithToken(new KApiDelegate() {
								
								@Override
								public void onFail(KApiRequest request) {
									delegate.doFinish(false);
								}
								
								@Override
								public void onComplete(KApiRequest request) {
									if(request.getResponseApi().success()) {
										try {
											JSONArray cities = request.getResponseApi().getData().getJSONArray("cities");
											KStatement stmt = KDb.defaultDb().getStatement("cities");
											// No where clause is set, so every row is marked
											// inactive before the loop reactivates the cities
											// still listed.
											stmt.attr("state", 0);
											stmt.update();
											for(int i = 0;i < cities.length();i ++){
												JSONObject city = cities.getJSONObject(i);
												int provinceId = city.getInt("province_id");
												int cityId = city.getInt("city_id");
												String name = city.getString("name");
												String description = city.getString("description");
												
												KStatement stmt2 = KDb.defaultDb().getStatement("cities");
												// A city is matched by its server province id and
												// city id pair, not by name, so a renamed city keeps
												// its local row id.
												stmt2.where("province_id="+provinceId + " AND city_id=" + cityId);
												KCursor cursor = stmt2.findOne();
												if(cursor.next()) {
													int recordId = cursor.getInt("id");
													KStatement stmt3 = KDb.defaultDb().getStatement("cities");
													stmt3.where("id="+recordId);
													stmt3.attr("name", name);
													stmt3.attr("description", description);
													stmt3.attr("state", 1);
													stmt3.update();
													
													// Cached rules for an existing city are dropped, so
													// the next TRule.sync finds no stored day and
													// refetches from today.
													KStatement stmt4 = KDb.defaultDb().getStatement(TRule.TABLE);
													stmt4.where("city_id="+recordId);
													stmt4.delete();
												} else {
													KStatement stmt3 = KDb.defaultDb().getStatement("cities");
													stmt3.attr("name", name);
													stmt3.attr("province_id", provinceId);
													stmt3.attr("city_id", cityId);
													stmt3.attr("state", 1);
													stmt3.attr("description", description);
													stmt3.insert();
												}
												cursor.close();
											}
											// If a JSON error aborts the loop, the version is not
											// saved and rows already written stay as they are, so
											// the next sync downloads the list again.
											settings.updateString("cities_version", version);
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
						} else {
							delegate.doFinish(true);
						}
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
	
	/**
	 * Takes a local row id and returns an empty string when no row matches.
	 */
	public static String getCityDescription(int cityId) {
		KStatement stmt = KDb.defaultDb().getStatement("cities");
		stmt.where("id=" + cityId);
		KCursor cursor = stmt.findOne();
		String description = "";
		if(cursor.next()) {
			description = cursor.getString("description");
		}
		cursor.close();
		return description;
	}
	
	public static String getCityName(int recordId) {
		KStatement stmt = KDb.defaultDb().getStatement("cities");
		stmt.where("id=" + recordId);
		stmt.result("name");
		KCursor cursor = stmt.findOne();
		String cityName = "";
		if(cursor.next()) {
			cityName = cursor.getString("name");
		}
		cursor.close();
		return cityName;
	}
	
	/**
	 * With no matching row, the returned city has province id 0, which TRule.sync treats as no
	 * usable city.
	 */
	public static TCity getCity(int recordId) {
		KStatement stmt = KDb.defaultDb().getStatement("cities");
		stmt.where("id="+recordId);
		stmt.result("province_id", "city_id");
		KCursor cursor = stmt.findOne();
		TCity city = new TCity();
		if(cursor.next()) {
			city.setProvinceId(cursor.getInt("province_id"));
			city.setCityId(cursor.getInt("city_id"));
		}
		cursor.close();
		return city;
	}
	
	/**
	 * Only active rows are returned, so cities dropped by the last sync are left out.
	 */
	public static List<TCity> getAllCities() {
		List<TCity> cities = new ArrayList<TCity>();
		KStatement stmt = KDb.defaultDb().getStatement("cities");
		stmt.where("state=1");
		stmt.result("id", "province_id", "city_id", "name");
		KCursor cursor = stmt.findAll();
		while(cursor.next()){
			TCity city = new TCity();
			city.setNativeId(cursor.getInt("id"));
			city.setProvinceId(cursor.getInt("province_id"));
			city.setCityId(cursor.getInt("city_id"));
			city.setName(cursor.getString("name"));
			cities.add(city);
		}
		cursor.close();
		return cities;
	}
	
	/**
	 * Resolves in three steps: the stored row id if it is non-zero, else the active row with the
	 * lowest id, else 1. For example, with nothing stored and active rows 4 and 9, it returns 4;
	 * the fallback is not written back to settings.
	 */
	public static int getCurrentCityId() {
		KSettings settings = KSettings.defaultSettings();
		int cityId = settings.getInt("city_id", 0);
		if(cityId == 0) {
			KStatement stmt = KDb.defaultDb().getStatement("cities");
			stmt.where("state=1");
			stmt.asc("id");
			KCursor cursor = stmt.findOne();
			if(cursor.next()){
				cityId = cursor.getInt("id");
			}
			cursor.close();
		}
		if(cityId == 0)
			cityId = 1;
		return cityId;
	}
	
	/**
	 * Expects a local row id, the same kind of value getCurrentCityId returns.
	 */
	public static void updateCurrentCityId(int cityId){
		KSettings.defaultSettings().updateInt("city_id", cityId);
	}
	
	public interface SyncDelegate {
		public void doFinish(boolean success);
	}
}
