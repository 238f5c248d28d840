/*
 * Performs one KApiRequest off the UI thread: it posts the parameters as a UTF-8 form to the
 * request's URL and stores the reply on the request as either a Bitmap or a KApiResponse. It
 * caches successful results and then calls the request's delegate from onPostExecute. The _request
 * and _success fields carry state from the background step to the UI-thread callback.
 */
package cn.seldevan.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import kitchen.KLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class KApiRequestTask extends AsyncTask<KApiRequest, Integer, String> {
    private KApiRequest _request;
    private boolean _success = false;

    public KApiRequestTask() {}

    protected String doInBackground(KApiRequest... requests) {
        // Only requests[0] is performed; any further requests passed in are ignored.
        if (requests.length == 0)
            return "";

        _request = requests[0];
        
        // A new client is built for each task, and the User-Agent header is the same fixed value
        // for every call.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(_request.getUrl());
        post.setHeader("User-Agent", "ACME API For Android");

        try {
            // Parameters go in list order as a URL-encoded UTF-8 body; an encoding failure returns
            // before any network call and ends in onFail.
            post.setEntity(new UrlEncodedFormEntity(_request.getParams(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        HttpResponse response;
        try {
            response = client.execute(post);
            // Image replies are decoded whatever the HTTP status; success depends only on getting
            // a non-null Bitmap.
            if (_request.getType() ==  KApiRequest.TYPE_IMAGE) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
                if (bitmap != null) {
                    _request.setResponseImage(bitmap);
                    _success = true;

                    if (_request.isCacheEnabled()) {
                        // Caching runs here on the background thread, before onPostExecute reports
                        // success.
                        _request.cache();
                    }
                }
            } else if (_request.getType() == KApiRequest.TYPE_DATA) {
                // Data needs status 200 and a body whose code is 200; anything else ends in
                // onFail.
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    // readLine drops line endings, so each line is joined back with the platform
                    // separator, including after the last one.
                    while((line = reader.readLine()) != null) {
                        stringBuffer.append(line + NL);
                    }

                    inputStream.close();

                    line = stringBuffer.toString();

                    // Parsing and caching happen here, before the delegate hears about success. A
                    // body whose code is not 200 is a failure and is not cached.
                    _request.setResponseApi(new KApiResponse(line));
                    _success = _request.getResponseApi().success();

                    if (_success && _request.isCacheEnabled()) {
                        _request.cache();
                    }

                    return line;
                }
            }
        } catch (IOException e) {
            // Network or read errors go to KLog.e and leave _success false, so the delegate gets
            // onFail.
            KLog.e(e);
        }
        
        return "";
    }

    protected void onProgressUpdate(Integer... progress) { }

    /**
     * Only _success decides the callback; every path that leaves it false ends in onFail here, on
     * the UI thread.
     */
    protected void onPostExecute(String result) {
        if (_success)
            _request.getDelegate().onComplete(_request);
        else
            _request.getDelegate().onFail(_request);
    }
}
