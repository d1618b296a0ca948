/*
 * Receives an image shared into the app, resolves it to a file path and, once the user confirms,
 * starts UploadClass with that path, a fixed Dropbox path and a list of recipient ids. It then
 * offers a chooser for setting the image on this device. onCreate reads ids.txt on a worker thread
 * through getEmpfaengerIds, then moves back to the UI thread. There it either runs sentGCM or
 * shows a toast with the path of the missing file. The worker thread sets idDateiGefunden and
 * empfaengerIds before it posts to the UI thread, so the posted code sees their values.
 */
package com.aldavio.wallpapersync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class receiveImageFromStorage extends Activity {

    Uri imageUri;
    SharedPreferences prefs;
    File idsFile;
    String idsFilePath;
    Boolean idDateiGefunden = true;
    String empfaengerIds;
    String regid;
    SharedPreferences.Editor ed;
    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";
    private DropboxAPI<AndroidAuthSession> dropbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {

            public void run() {
                getEmpfaengerIds();
                runOnUiThread(new Runnable() {

                    public void run() {
                        // idDateiGefunden is false only when ids.txt did not exist at the time of
                        // the check. A read error on an existing file still leads to sentGCM.
                        if (idDateiGefunden == true) {
                            sentGCM();
                        } else {
                            Toast.makeText(receiveImageFromStorage.this,
                                    "Keine Id Datei gefunden unter: " + idsFilePath,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void sentGCM() {
        imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // picturePath stays empty if neither branch below assigns it.
        String picturePath = "";
        // Paths under /storage/emul are used directly after normalizing. The prefix check runs
        // again after "." and ".." are collapsed. For example, /storage/emulated/0/a/../b.jpg
        // becomes /storage/emulated/0/b.jpg and is kept, but /storage/emulated/../x becomes
        // /storage/x and leaves picturePath empty.
        if (imageUri.getPath().contains("/storage/emul")) {
            String normalizedPath = new File(imageUri.getPath()).toURI().normalize().getPath();
            if (normalizedPath.startsWith("/storage/emul")) {
                picturePath = normalizedPath;
            }
        } else {
            // Other URIs, such as content URIs, are resolved through the MediaStore DATA column.
            picturePath = getRealPathFromUri(this, imageUri);
        }

        final Intent serviceUpload = new Intent(this, UploadClass.class);
        // These extra keys must match the ones the receiving service reads.
        serviceUpload.putExtra("HANDYORDNER", picturePath);
        serviceUpload.putExtra("DROPBOXORDNER", "/NewestWallpaper/Wallpaper.jpg");
        serviceUpload.putExtra("SENTGCM", true);
        serviceUpload.putExtra("EMPFAENGERIDS", empfaengerIds);

        new AlertDialog.Builder(this).setTitle("Wallpaper Sync")
                .setMessage("Sent this Image to all connected devices?")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The service is started before the chooser and before finish(), so the
                        // upload does not depend on this activity staying alive.
                        startService(serviceUpload);

                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("jpg", "image/*");
                        startActivityForResult(Intent.createChooser(intent, "You can set the wallpaper for this device now:"), 0);
                        finish();
                    }

                }).setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        finish();
                    }
                }).show();
    }

    private void getEmpfaengerIds() {
        prefs = getSharedPreferences("MAIN", MODE_PRIVATE);
        regid = prefs.getString("regid", null);

        idsFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/WallpaperSyncFolder/ids.txt";
        idsFile = new File(idsFilePath);
        // The try block still runs when the file is missing. FileReader then throws
        // FileNotFoundException, an IOException, which is silently caught and leaves empfaengerIds
        // null.
        if (!idsFile.exists()) {
            idDateiGefunden = false;
        }

        try {
            BufferedReader br = new BufferedReader(
                    new FileReader(idsFile));
            String line;
            String alleZeilen = "";

            // Lines are joined with no separator, so each id can be found only through its own
            // "|s|" and "|e|" markers.
            while ((line = br.readLine()) != null) {
                alleZeilen += line;
            }
            // Drop this device's own id from the recipient list
            empfaengerIds = alleZeilen.replace("|s|" + regid + "|e|", "");
            br.close();
        } catch (IOException e) {

        }
    }

    /**
     * The URI is queried for only the DATA column, and the value from the first row is returned.
     * getColumnIndexOrThrow throws IllegalArgumentException if the provider has no such column.
     * The cursor is closed in finally after the string has been read.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null,
                    null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
