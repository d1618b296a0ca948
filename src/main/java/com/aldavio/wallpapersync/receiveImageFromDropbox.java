/*
 * Asks the user whether to fetch the newest shared wallpaper, downloads it from a fixed Dropbox
 * path to Wallpaper.jpg in WallpaperSyncFolder on external storage, and then offers a chooser for
 * setting it. onCreate only builds the dialogs. The "Download & Set" button shows a progress
 * dialog and starts a worker thread. That thread builds a Dropbox session from stored token
 * strings, writes the file and launches an ACTION_ATTACH_DATA chooser. Dismiss, cancel, a failed
 * download and the chooser launch each end with finish(), so the activity lasts only for this one
 * exchange.
 */
package com.aldavio.wallpapersync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class receiveImageFromDropbox extends Activity {

    File image;
    Bitmap bitmap;
    String imagePath;
    public Uri imageUri;
    String regid;
    SharedPreferences prefs;
    SharedPreferences.Editor ed;
    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";
    private DropboxAPI<AndroidAuthSession> dropbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this).setTitle("Wallpaper Sync")
                .setMessage("You have got a new Wallpaper!")
                .setPositiveButton("Download & Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress bar has no maximum set, so it only signals that work is
                        // going on. It is placed as the dialog's view and stretched to the
                        // dialog's width.
                        ProgressBar pb = new ProgressBar(receiveImageFromDropbox.this);
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        pb.setLayoutParams(lp);
                        new AlertDialog.Builder(receiveImageFromDropbox.this)
                                .setTitle("Wallpaper Sync")
                                .setMessage("Downloading, please wait...")
                                .setView(pb)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface arg0) {
                                        // Cancelling the progress dialog ends the activity, but it
                                        // does not stop the download thread started below.
                                        finish();
                                    }
                                }).show();
                        // The download runs on its own thread because Android rejects network I/O
                        // on the main thread.
                        Thread downloadThread = new Thread(new Runnable() {
                            public void run() {
                                download();

                            }

                            private void download() {
                                // MODE_MULTI_PROCESS makes the preferences reload values written
                                // by other processes.
                                prefs = getSharedPreferences("MAIN",
                                        Context.MODE_MULTI_PROCESS);
                                regid = prefs.getString("regid", null);
                                ed = prefs.edit();
                                ed.putString("regid", regid);
                                // commit() writes synchronously, which is acceptable here because
                                // this runs on the worker thread and not on the UI thread.
                                ed.commit();
                                // The access token pair is read from preferences under keys equal
                                // to the APP_KEY and APP_SECRET constants. An authenticated
                                // session needs both values to be present.
                                String key = prefs.getString(
                                        APP_KEY, null);
                                String secret = prefs.getString(
                                        APP_SECRET, null);
                                AppKeyPair appInfo = new AppKeyPair(APP_KEY,
                                        APP_SECRET);
                                AndroidAuthSession session;
                                if (key != null && secret != null) {
                                    AccessTokenPair token = new AccessTokenPair(
                                            key, secret);

                                    session = new AndroidAuthSession(appInfo,
                                            Session.AccessType.APP_FOLDER, token);
                                } else {
                                    // Without both token strings, the session is created without
                                    // an access token, so it is not linked to any account.
                                    session = new AndroidAuthSession(appInfo,
                                            Session.AccessType.APP_FOLDER);
                                }
                                dropbox = new DropboxAPI<AndroidAuthSession>(
                                        session);
                                // Create a folder only if it doesn't exist already
                                File file = new File(Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath() + "/WallpaperSyncFolder");
                                // mkdirs also creates any missing parent directories. Its boolean
                                // result is not checked.
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                imagePath = Environment
                                        .getExternalStorageDirectory()
                                        .getPath()
                                        + "/WallpaperSyncFolder/Wallpaper.jpg";
                                image = new File(imagePath);

                                if (!image.exists()) {
                                    try {
                                        image.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                FileOutputStream fos = null;
                                try {
                                    // Opening a FileOutputStream truncates an existing
                                    // Wallpaper.jpg, so an older wallpaper's bytes are replaced by
                                    // the new download.
                                    fos = new FileOutputStream(image);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // A null revision asks for the latest version of the remote
                                    // file, and a null listener means no progress callbacks. The
                                    // bytes are streamed straight into fos.
                                    dropbox.getFile(
                                            "/NewestWallpaper/Wallpaper.jpg",
                                            null, fos, null);
                                } catch (DropboxException e) {
                                    e.printStackTrace();
                                    // Nothing was downloaded, so no chooser is offered.
                                    finish();
                                    return;
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // A file Uri for the downloaded path is what the chooser's target
                                // apps receive as the image to use.
                                imageUri = Uri.fromFile(new File(imagePath));
                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                intent.setDataAndType(imageUri, "image/*");
                                intent.putExtra("jpg", "image/*");
                                // No onActivityResult is defined in this class, and finish()
                                // follows at once, so the chooser is the last thing this activity
                                // does.
                                startActivityForResult(Intent.createChooser(intent, "Download ready, set Wallpaper:"), 0);
                                finish();
                            }
                        });
                        // start() returns at once, so the click handler finishes and the progress
                        // dialog stays on screen while the download runs.
                        downloadThread.start();
                    }

                }).setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing ends the activity without downloading anything.
                        finish();
                    }
                })
                .setIcon(R.drawable.ic_launcher).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Pressing back on the first dialog is handled the same way as Dismiss.
                    public void onCancel(DialogInterface arg0) {
                        finish();
                    }
                }).show();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
