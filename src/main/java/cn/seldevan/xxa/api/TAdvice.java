/*
 * Submits user feedback text to the server together with the app version, the current city row id,
 * the device id and the app id, and reports the outcome through a single boolean callback.
 */
package cn.seldevan.xxa.api;

import cn.seldevan.lib.utils.KApiDelegate;
import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KApp;
import cn.seldevan.lib.utils.YunApiRequest;

import com.almerel.config.Constants;

public class TAdvice {

	public static void createAdvice(String content, final CreateAdviceDelegate delegate) {
		YunApiRequest req = new YunApiRequest("/api/xxa/advice/submit");
		req.setParam("description", content);
		req.setParam("version", KApp.defaultApp().getVersionName());
		req.setParam("city_id", TCity.getCurrentCityId());
		req.setParam("device_unique_id", KApp.defaultApp().getUniqueId());
		req.setParam("app_id", Constants.APP_ID);
		// A transport failure and a server response not marked successful both reach the delegate
		// as false, so callers cannot tell them apart.
		req.sendWithToken(new KApiDelegate() {
			
			@Override
			public void onFail(KApiRequest request) {
				delegate.doFinish(false);
			}
			
			@Override
			public void onComplete(KApiRequest request) {
				if(request.getResponseApi().success()){
					delegate.doFinish(true);
				} else {
					delegate.doFinish(false);
				}
			}
		});
	}
	
	public interface CreateAdviceDelegate {
		public void doFinish(boolean done);
	}
	
}
