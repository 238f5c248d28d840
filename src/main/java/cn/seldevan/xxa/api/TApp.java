/*
 * Asks the server whether a newer app build exists by sending the installed version code, then
 * hands the returned code, name, download URL and description to a delegate.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KApp;
import cn.seldevan.lib.utils.YunApiRequest;

import kitchen.KLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TApp {

	public static void checkVersion(final CheckVersionDelegate delegate) {
		YunApiRequest req = new YunApiRequest("/api/xxa/app/checkVersion");
		req.setParam("version", KApp.defaultApp().getVersionCode());
		req.sendWithToken(new KApiDelegate() {
			
			@Override
			public void onFail(KApiRequest request) {
				delegate.doFinish(false, 0, null, null, null);
			}
			
			@Override
			public void onComplete(KApiRequest request) {
				if(request.getResponseApi().success()){
					JSONObject data = request.getResponseApi().getData();
					try {
						// A missing or mistyped field throws before the delegate runs, so a
						// partial result is never delivered; the caller gets false with zero and
						// nulls instead, the same as for a transport or server failure.
						delegate.doFinish(true, 
								data.getInt("code"), 
								data.getString("name"), 
								data.getString("url"), 
								data.getString("description"));
					} catch (JSONException e) {
						KLog.e(e);
						delegate.doFinish(false, 0, null, null, null);
					}
					
				} else {
					delegate.doFinish(false, 0, null, null, null);
				}
				
			}
		});
	}
	
	public interface CheckVersionDelegate{
		public void doFinish(boolean success, int versionCode, String versionName, String url, String description);
	}
}
