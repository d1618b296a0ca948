/*
 * Sends one GCM push to a list of device ids packed into a string extra, then stops itself.
 * onStartCommand pulls the ids out with a regex and stops at once when there are none. Otherwise
 * it reads the send URL from the "MAIN" prefs and posts a JSON body on a new thread. That thread
 * logs GCM's reply and calls stopSelf whether or not the post worked. Each start sends at most one
 * request, and nothing is retried.
 */
package com.aldavio.wallpapersync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Started by drbxReplaceFile after an upload: posts one GCM message to every id in EMPFAENGERIDS,
 * so that those devices download the new wallpaper. The send URL is the setting "GCM_URL" in prefs
 * "MAIN".
 */
public class GCMClass extends Service {

    final static private String API_KEY = "YOUR_API_KEY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each id is written as |s|id|e|, so two ids A and B read as "|s|A|e||s|B|e|".
        final JSONArray ids = new JSONArray();
        // The lazy .*? ends each id at the first |e|; a greedy match would read "A|e||s|B" as one
        // id. A missing extra becomes the text "null", which never matches, so ids stays empty.
        Matcher m = Pattern.compile("\\|s\\|(.*?)\\|e\\|")
                .matcher(String.valueOf(intent.getStringExtra("EMPFAENGERIDS")));
        while (m.find()) {
            ids.put(m.group(1));
        }
        if (ids.length() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The default is GCM's public send endpoint; the tests point GCM_URL at a local server.
        final String url = getSharedPreferences("MAIN", Context.MODE_MULTI_PROCESS)
                .getString("GCM_URL", "https://android.googleapis.com/gcm/send");
        // Android rejects network calls on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "key=" + API_KEY);
                    JSONObject message = new JSONObject().put("registration_ids", ids)
                            .put("data", new JSONObject().put("wallpaper", "new"));
                    OutputStream os = con.getOutputStream();
                    os.write(message.toString().getBytes("UTF-8"));
                    os.close();
                    // The \A delimiter makes next() return the whole reply as one token.
                    // HttpURLConnection throws an IOException here for an error status, so a
                    // refused send is only printed by the catch below.
                    Log.i("GCMClass", new Scanner(con.getInputStream(), "UTF-8")
                            .useDelimiter("\\A").next());
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
