/*
 * Sets the app up on launch. onCreate builds a Dropbox session from stored tokens, starts sign-in
 * if it is unlinked and asks GCM for a registration id if none is stored. Each onResume finishes a
 * pending sign-in and saves the token pair. Once the session is linked and "regid" is set,
 * onResume runs addOwnId on a background thread. addOwnId replaces the local ids.txt with
 * Dropbox's copy, appends this device's |s|id|e| entry when it is absent and uploads the file
 * back, so the shared list gains this device only once however often the screen resumes.
 */
package com.aldavio.wallpapersync;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The launcher. Links Dropbox and registers this device for GCM. Once both are done it adds this
 * device's id to ids.txt, merged with the copy in Dropbox, and uploads it for the other devices.
 */
public class MainActivity extends Activity {

    SharedPreferences prefs;
    String idsFilePath;
    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";
    final static private String SENDER_ID = "YOUR_SENDER_ID";
    private AndroidAuthSession session;
    private DropboxAPI<AndroidAuthSession> dropbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("MAIN", Context.MODE_MULTI_PROCESS);
        session = buildSession(prefs);
        dropbox = new DropboxAPI<AndroidAuthSession>(session);
        if (!session.isLinked()) {
            session.startAuthentication(this);
        }
        // GCM answers with a REGISTRATION broadcast, which GCMReceiver stores as "regid".
        if (prefs.getString("regid", null) == null) {
            Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
            register.setPackage("com.google.android.gsf");
            // The app extra is a PendingIntent by which GCM identifies the registering package.
            register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
            register.putExtra("sender", SENDER_ID);
            startService(register);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is true from startAuthentication until finishAuthentication. The saved token lets
        // buildSession restore the link later, here and in UploadClass.
        if (session.authenticationSuccessful()) {
            session.finishAuthentication();
            AccessTokenPair token = session.getAccessTokenPair();
            prefs.edit().putString(APP_KEY, token.key).putString(APP_SECRET, token.secret).commit();
        }
        final String regid = prefs.getString("regid", null);
        // Both conditions are checked again on every resume, so the upload waits for the resume
        // that follows both sign-in and registration.
        if (session.isLinked() && regid != null) {
            new Thread(new Runnable() {
                public void run() {
                    addOwnId(regid);
                }
            }).start();
        }
    }

    private void addOwnId(String regid) {
        idsFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/WallpaperSyncFolder/ids.txt";
        File idsFile = new File(idsFilePath);
        // Creates WallpaperSyncFolder if it is missing, so the writes below can open the file.
        idsFile.getParentFile().mkdirs();
        String ownId = "|s|" + regid + "|e|";
        try {
            // Dropbox's copy is fetched whole before the local file is replaced by it.
            ByteArrayOutputStream drbxIds = new ByteArrayOutputStream();
            try {
                dropbox.getFile("/ids.txt", null, drbxIds, null);
                FileOutputStream fos = new FileOutputStream(idsFile);
                drbxIds.writeTo(fos);
                fos.close();
            } catch (DropboxException e) {
                // Dropbox has no ids.txt yet: the local file alone is uploaded.
            }
            // Lines are joined without separators, and the check still works because every entry
            // is wrapped in |s| and |e|: "|s|ME|e|" is found in "|s|OTHER|e||s|ME|e|".
            String alleZeilen = "";
            if (idsFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(idsFile));
                for (String line; (line = br.readLine()) != null; ) {
                    alleZeilen += line;
                }
                br.close();
            }
            if (!alleZeilen.contains(ownId)) {
                // Appending keeps the entries already there, so with OTHER in Dropbox the file
                // becomes "|s|OTHER|e|\n|s|ME|e|\n".
                FileWriter fw = new FileWriter(idsFile, true);
                fw.write(ownId + "\n");
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even after an IOException and uploads whatever ids.txt holds. false and null
        // sit where UploadClass passes SENTGCM and the GCMClass intent, so an id change sends no
        // push.
        new drbxReplaceFile(this, dropbox, "/ids.txt", this, idsFilePath, false, null).execute();
    }

    /**
     * Builds the Dropbox session, with the token pair stored under keys equal to APP_KEY and
     * APP_SECRET when both are there.
     */
    static AndroidAuthSession buildSession(SharedPreferences prefs) {
        String key = prefs.getString(APP_KEY, null);
        String secret = prefs.getString(APP_SECRET, null);
        AppKeyPair appInfo = new AppKeyPair(APP_KEY, APP_SECRET);
        // Only a complete stored pair restores the link; with either half missing the session
        // starts unlinked and onCreate signs in again.
        if (key != null && secret != null) {
            return new AndroidAuthSession(appInfo, Session.AccessType.APP_FOLDER,
                    new AccessTokenPair(key, secret));
        }
        return new AndroidAuthSession(appInfo, Session.AccessType.APP_FOLDER);
    }
}
