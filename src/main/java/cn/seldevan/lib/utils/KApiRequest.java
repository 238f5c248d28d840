/*
 * Describes one API call: a path under the configured API host, ordered POST parameters, a
 * response type (JSON data or image) and optional caching. send() first tries the cache, which is
 * a static in-memory map for data and JPEG files under the document path for images, and calls the
 * delegate at once on a hit. On a miss it hands itself to a KApiRequestTask, which posts it,
 * stores the response back on this object, and calls cache() on success. Cache entries are keyed
 * by an MD5 of the path plus the parameters.
 */
package cn.seldevan.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

import com.almerel.config.Constants;

public class KApiRequest {
    
    /**
     * Shared by all requests for the life of the process; requests with the same path and the same
     * parameters in the same order share one entry.
     */
    private static Map<String, KApiCacheItem> _cache = new HashMap<String, KApiCacheItem>();
    
    public static final int TYPE_DATA = 1;
    public static final int TYPE_IMAGE = 2;
    
    private String _path;
    private List<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
    private KApiDelegate _delegate;
    private int _type;
    private KApiResponse _responseApi;
    private Bitmap _responseImage;
    private boolean _cacheEnabled = false;
    private int _cacheSeconds = 0;

    /**
     * A path without a leading slash gets one, so "user/info" and "/user/info" build the same URL
     * and the same cache key.
     */
    public KApiRequest(String path) {
        this._path = path;
        if (!this._path.startsWith("/"))
            this._path = "/" + this._path;

        this._type = TYPE_DATA;
    }
    
    public void send(KApiDelegate delegate) {
        this._delegate = delegate;
        
        // A cache hit calls the delegate synchronously on the caller's thread before send returns,
        // while a miss reports later through the task.
        if (this._cacheEnabled) {
            String uniqueKey = _getUniqueKey();
            
            if (this._type == TYPE_DATA) {
                if (_cache.containsKey(uniqueKey)) {
                    KApiCacheItem item = _cache.get(uniqueKey);

                    if (item.isValidForSeconds(_cacheSeconds)) {
                        // The cached object is wrapped with code 200, so success() is true and
                        // getData() returns it, but getMessage() is null on a hit.
                        this.setResponseApi(new KApiResponse(item.getObject()));

                        delegate.onComplete(this);
                        return;
                    }
                }
            } else if (this._type == TYPE_IMAGE) {
                File file = new File(KApp.defaultApp().getDocumentPath("/Cache/Images/" + uniqueKey + ".jpg"));
                if (file.exists()) {
                    // lastModified() is in milliseconds, so it is divided by 1000 before being
                    // subtracted from KDate.now().getTime().
                    int diff = KDate.now().getTime() - (int)(file.lastModified() / 1000L);
                    if (diff < this._cacheSeconds) {
                        this._responseImage = BitmapFactory.decodeFile(file.getAbsolutePath());

                        delegate.onComplete(this);
                        return;
                    } else {
                        // A stale image file is removed, so the request falls through to the
                        // network and a fresh copy can be cached.
                        file.delete();
                    }
                }
            }
        }
        
        KApiRequestTask task = new KApiRequestTask();
        task.execute(this);
    }
    
    /**
     * Builds the path followed by name=value& for each pair in list order, so reordered parameters
     * give a different key.
     */
    private String _getUniqueKey() {
        StringBuffer uniqueKey = new StringBuffer();
        uniqueKey.append(this._path);
        for (BasicNameValuePair pair : _params) {
            uniqueKey.append(pair.getName()+"="+pair.getValue()+"&");
        }
        
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(uniqueKey.toString().getBytes());
            byte[] messageDigestMD5 = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, and padding keeps two
                // digits: byte 0x0A becomes "0a" and byte -1 becomes "ff", for 32 hex characters
                // in all.
                String h = Integer.toHexString(0xFF & messageDigestMD5[i]);
                while (h.length() < 2) h = "0" + h;
                stringBuffer.append(h);
            }

            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }

        // Without MD5 the raw path-and-params string becomes the key, and for images it is then
        // part of the file name.
        return uniqueKey.toString();
    }
    
    /*
     * Params
     */
    
    public void addParam(String name, String value) {
        this._params.add(new BasicNameValuePair(name, value));
    }
    
    public void addParam(String name, int value) {
        this._params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }
    
    public void addParam(String name, float value) {
        this._params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }
    
    /**
     * Removes every existing pair with this name before adding, so the name ends up with one
     * value; addParam instead allows repeats.
     */
    public void setParam(String name, String value) {
        Iterator<BasicNameValuePair> iterator = _params.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }
        
        this.addParam(name, value);
    }
    
    public void setParam(String name, int value) {
        Iterator<BasicNameValuePair> iterator = _params.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }
        
        this.addParam(name, value);
    }
    
    public void setParam(String name, float value) {
        Iterator<BasicNameValuePair> iterator = _params.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }
        
        this.addParam(name, value);
    }
    
    public void setParam(String name, double value) {
        Iterator<BasicNameValuePair> iterator = _params.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }

        this.addParam(name, value);
    }
    
    /**
     * Doubles go through Converter.stringValue, so 3.0 is sent as "3", while floats keep
     * String.valueOf's "3.0".
     */
    public void addParam(String name, double value) {
        this._params.add(new BasicNameValuePair(name, Converter.stringValue(value)));
    }
    
    /*
     * Type
     */
    
    public void setType(int type) {
        this._type = type;
    }
    
    public int getType() {
        return this._type;
    }
    
    /*
     * Data
     */
    
    public String getUrl() {
        return Constants.API_HOST+_path;
    }
    
    public List<BasicNameValuePair> getParams() {
        return _params;
    }
    
    public KApiDelegate getDelegate() {
        return _delegate;
    }
    
    public void setResponseApi(KApiResponse responseApi) {
        this._responseApi = responseApi;
    }
    
    public KApiResponse getResponseApi() {
        return _responseApi;
    }
    
    public void setResponseImage(Bitmap image) {
        this._responseImage = image;
    }
    
    public Bitmap getResponseImage() {
        return _responseImage;
    }
    
    /*
     * Cache
     */
    
    public void setCacheEnabled(boolean enabled) {
        this._cacheEnabled = enabled;
    }
    
    public boolean isCacheEnabled() {
        return this._cacheEnabled;
    }
    
    public void setCacheSeconds(int seconds) {
        this._cacheSeconds = seconds;
    }
    
    public int getCacheSeconds() {
        return this._cacheSeconds;
    }
    
    /**
     * Stamps the entry with the current time; data entries keep only getData(), which is exactly
     * what a later cache hit wraps.
     */
    public void cache() {
        KApiCacheItem item = new KApiCacheItem();
        item.setCreatedAt(KDate.now().getTime());
        item.setSeconds(this._cacheSeconds);
        
        if (this._type == TYPE_DATA) {
            item.setObject(getResponseApi().getData());

            _cache.put(this._getUniqueKey(), item);
        } else if (this._type == TYPE_IMAGE) {
            // Uses the same path scheme as the lookup in send(), so the two must change together.
            File file = new File(KApp.defaultApp().getDocumentPath("/Cache/Images/" + this._getUniqueKey() + ".jpg"));
            
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            try {
                FileOutputStream os = new FileOutputStream(file);
                // JPEG at quality 100; send() judges an image's age by this file's modification
                // time, not by the stamped item.
                this._responseImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
