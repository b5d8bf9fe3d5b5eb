/*
 * Probes a helpdesk base URL with a GET to a fixed scheme endpoint and reports whether the JSON
 * reply marks it as a K5 instance. checkIfK5InstanceSync does the request and parsing on the
 * calling thread and lets errors propagate. checkIfK5InstanceAsync runs the same check on a
 * background thread, turns any exception into false, and hands the answer to a listener.
 */
package com.cyvenor.android.net;

import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Checks whether a helpdesk URL serves the scheme endpoint that identifies a New Cyvenor (Cyvenor 5)
 * instance. Any non-200 response or any other body counts as "not K5".
 */
public class TheNewCyvenorChecker {
    private static final String TAG = "TheNewCyvenorChecker";
    private static final String K5_ENDPOINT = "api/v1/authentication/scheme.json";
    private static final String K5_JSON_KEY = "resource";
    private static final String K5_JSON_VALUE = "scheme";

    /**
     * This method is used to check if the passed URL is New Cyvenor AKA Cyvenor 5 instance asynchronously
     * The pre-requisite for this is you should know the complete helpDeskUrl
     */
    public static void checkIfK5InstanceAsync(final String helpDeskUrl, final OnK5InstanceCheckedListener listener) {
        // Runs on the shared thread-pool executor, so the probe does not wait behind other
        // AsyncTasks. onPostExecute then delivers the answer to the listener on the main thread.
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isK5Instance;
                try{
                    isK5Instance = checkIfK5InstanceSync(helpDeskUrl);
                } catch (Exception ex){
                    ex.printStackTrace();
                    isK5Instance = false;
                }
                return isK5Instance;
            }

            @Override
            protected void onPostExecute(Boolean isK5Instance) {
                listener.OnK5InstanceChecked(isK5Instance);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean checkIfK5InstanceSync(String helpDeskUrl) throws IOException, JSONException, NullPointerException {
        boolean isK5Instance = false;
        // The endpoint is appended with no separator, so helpDeskUrl must already end in a slash.
        // For a base path ending in "/helpdesk/" the request goes to
        // "/helpdesk/api/v1/authentication/scheme.json".
        String completeUrl = String.format("%s%s", helpDeskUrl, K5_ENDPOINT);
        URL url = new URL(completeUrl);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(30 * 1000);
        int responseCode = conn.getResponseCode();
        // Any status other than 200 leaves the answer false without reading the body.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(conn.getInputStream()));
            try {
                jsonReader.beginObject();
                // Scans every top-level key, reads only "resource" and skips every other value. A
                // reply such as {"resource":"scheme","x":1} yields true, and if the key repeats,
                // the last occurrence decides.
                while (jsonReader.hasNext()) {
                    String key = jsonReader.nextName();
                    if (key.equals(K5_JSON_KEY)) {
                        String value = jsonReader.nextString();
                        isK5Instance = K5_JSON_VALUE.equals(value);
                    } else {
                        jsonReader.skipValue();
                    }
                }
            } finally {
                jsonReader.endObject();
            }
        }
        return isK5Instance;
    }

    public interface OnK5InstanceCheckedListener {
        public void OnK5InstanceChecked(boolean isK5Instance);
    }
}
