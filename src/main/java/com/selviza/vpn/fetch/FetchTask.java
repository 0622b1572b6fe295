/*
 * Fetches a text body over HTTP GET on a background thread and reports the result through a
 * Callback on the main thread. onStart runs before the request, then onSuccess or onError runs on
 * completion, or onCancel runs if the task was cancelled. The URL is chosen from the "use_vip"
 * flag in the "belnono" shared preferences, and any failure becomes the string "error".
 */
package com.selviza.vpn.fetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selviza.vpn.util.ServerUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchTask extends AsyncTask<String,String, String> {

    private Callback callback;

    private HttpURLConnection connection;
    private String url;
    private InputStream stream;
    private BufferedReader reader;

    private Context context;
    private SharedPreferences prefs;

    public FetchTask(Context c, Callback cb) {
        super();
        context = c;
        callback = cb;

        // The flag is read later in doInBackground, so its value at run time counts, not at
        // construction.
        prefs = c.getSharedPreferences("belnono", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {

        String message;

        try {
            // The "use_vip" flag in the "belnono" prefs picks the URL; it defaults to the free
            // URL.
            if(prefs.getBoolean("use_vip", false))
                url = ServerUrls.vipUrl;
            else
                url = ServerUrls.freeUrl;

            URL url = new URL(FetchTask.this.url);
            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url.toURI());
            HttpResponse response = client.execute(getRequest);
            HttpEntity getResponseEntity = response.getEntity();
            stream = getResponseEntity.getContent();
            // Bytes are decoded as ISO-8859-1, one char per byte, through an 8-char read buffer.
            reader = new BufferedReader(new InputStreamReader(
                    stream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators and the lines are joined with no separator, so a
            // body of "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            stream.close();
            message = sb.toString();

        } catch (Exception e) {
            // Any failure, including a bad URL or a network error, gives the sentinel "error"; a
            // body that is literally "error" cannot be told apart from it.
            message = "error";
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return message;
    }

    @Override
    protected void onPostExecute(String s) {
        try {

            // s is never null here, because doInBackground assigns message on every path.
            if (s.equals("error")) {
                callback.onError(s);
            } else {
                callback.onSuccess(s);
            }

        } catch (Exception e) {

            // If a callback throws, onError receives that exception's message, which may be null.
            String erro = e.getMessage();

            callback.onError(erro);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After a cancel, AsyncTask calls this instead of onPostExecute, so onSuccess and onError
        // are not reached.
        callback.onCancel();
    }

    public interface Callback{
        void onStart();
        void onCancel();
        void onSuccess(String result);
        void onError(String result);
    }
}
