/*
 * Holds one cached API data object and the time it was stored; freshness is judged against a
 * window the caller passes in.
 */
package cn.seldevan.lib.utils;

import org.json.JSONObject;

class KApiCacheItem {
    
    private int _createdAt = 0;
    private int _seconds = 0;
    private JSONObject _object;

    public KApiCacheItem() {}
    
    public void setCreatedAt(int createdAt) {
        this._createdAt = createdAt;
    }
    
    public int getCreatedAt() {
        return this._createdAt;
    }
    
    public void setSeconds(int seconds) {
        this._seconds = seconds;
    }
    
    public int getSeconds() {
        return this._seconds;
    }
    
    public void setObject(JSONObject object) {
        this._object = object;
    }
    
    public JSONObject getObject() {
        return this._object;
    }
    
    public boolean isValidForSeconds(int seconds) {
        int now = KDate.now().getTime();
        // Fresh only while the age is strictly under the window, so a window of 0 is never fresh
        // for an item created now or earlier.
        return now - _createdAt < seconds;
    }
}
