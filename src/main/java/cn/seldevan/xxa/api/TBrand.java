/*
 * Provides the brand list, reading first from the local brands table and going to the server only
 * when that table is empty. A server fetch turns each entry into a brand object and also caches it
 * as a row, so later calls are served locally. getBrandName reads a single name from the same
 * cached table.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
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

public class TBrand {

	private int _id = 0;
	private String _name = "";
	private String _firstLetter = "";
	
	public void setId(int id){
		_id = id;
	}
	
	public int getId(){
		return _id;
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public String getName(){
		return _name;
	}
	
	public void setFirstLetter(String first) {
		_firstLetter = first;
	}
	
	public String getFirstLetter(){
		return _firstLetter;
	}
	
	public static void getBrands(final GetBrandsDelegate delegate){
		KStatement stmt = KDb.defaultDb().getStatement("brands");
		KCursor cursor = stmt.findAll();
		List<TBrand> brands = new ArrayList<TBrand>();
		while(cursor.next()){
			TBrand brand = new TBrand();
			brand.setId(cursor.getInt("id"));
			brand.setName(cursor.getString("name"));
			brand.setFirstLetter(cursor.getString("first_letter"));
			brands.add(brand);
		}
		cursor.close();
		// An empty table is the only trigger for a network fetch here; once any row exists, the
		// cached rows are returned as they are, with no check for staleness.
		if(brands.size() > 0) {
			delegate.doFinish(true, brands);
		} else {
			YunApiRequest req = new YunApiRequest("/api/xxa/brands/list");
			req.sendWithToken(new KApiDelegate() {
				
				@Override
				public void onFail(KApiRequest request) {
					delegate.doFinish(false, null);
				}
				
				@Override
				public void onComplete(KApiRequest request) {
					if(request.getResponseApi().success()){
						try{
							// This list shadows the outer one, which is known to be empty at this
							// point.
							List<TBrand> brands = new ArrayList<TBrand>();
							JSONArray jsonBrands = request.getResponseApi().getData().getJSONArray("brands");
							for(int i = 0;i < jsonBrands.length();i ++) {
								JSONObject jsonBrand = jsonBrands.getJSONObject(i);
								int brandId = jsonBrand.getInt("id");
								String name = jsonBrand.getString("name");
								String firstLetter = jsonBrand.getString("first_letter");
								TBrand brand = new TBrand();
								brand.setId(brandId);
								brand.setName(name);
								brand.setFirstLetter(firstLetter);
								brands.add(brand);
								
								// Rows are inserted one by one as they are parsed. A bad entry
								// removes them again, so the next call fetches the list anew.
								KStatement stmt = KDb.defaultDb().getStatement("brands");
								stmt.attr("id", brandId);
								stmt.attr("name", name);
								stmt.attr("first_letter", firstLetter);
								stmt.insert();
							}
							delegate.doFinish(true, brands);
						} catch(JSONException e){
							KLog.e(e);
							// Parsing stops at the first bad entry, so the delegate gets false and
							// no partial list, even though earlier entries were valid.
							KDb.defaultDb().getStatement("brands").delete();
							delegate.doFinish(false, null);
						}
					} else {
						delegate.doFinish(false, null);
					}
				}
			});
		}
	}
	
	/**
	 * Returns an empty string when no row has this id, which is also the result before any
	 * getBrands fetch has filled the table.
	 */
	public static String getBrandName(int brandId){
		KStatement stmt = KDb.defaultDb().getStatement("brands");
		stmt.result("name");
		stmt.where("id=" + brandId);
		String name = "";
		KCursor cursor = stmt.findOne();
		if(cursor.next()) {
			name = cursor.getString("name");
		} 
		cursor.close();
		return name;
	}
	
	public interface GetBrandsDelegate {
		public void doFinish(boolean done, List<TBrand> brands);
	}
}
