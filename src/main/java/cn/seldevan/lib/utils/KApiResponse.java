/*
 * Wraps an API reply as a numeric code, a message and a data object, either parsed from a JSON
 * body or built from a cached data object; code 200 means success.
 */
package cn.seldevan.lib.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class KApiResponse {
    private int _code = 0;
    private String _message;
    private JSONObject _data;
    private String _responseString;

    public KApiResponse(String responseString) {
        this._responseString = responseString;
        
        // Keys are read in the order code, message, data; a missing or mistyped key stops parsing
        // there, keeping fields already read and leaving the rest at 0 or null.
        try {
            JSONObject json = new JSONObject(responseString);
            _code = json.getInt("code");
            _message = json.getString("message");
            _data = json.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Used for cache hits: the object itself becomes the data, with code 200 and no message.
     */
    public KApiResponse(JSONObject responseObject) {
        this._responseString = responseObject.toString();
        _code = 200;
        _data = responseObject;
    }

    public int getCode() {
        return _code;
    }
    
    public String getMessage() {
        return _message;
    }
    
    public JSONObject getData() {
        return _data;
    }
    
    public String getResponseString() {
        return this._responseString == null ? "" : _responseString;
    }
    
    public boolean success() {
        return _code == 200;
    }
}
