// Stand-in for Dropbox's Core API v1 SDK, which is not served and whose servers are gone. The
// account's app folder is a folder on this machine, named by the system property dropbox.folder.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class DropboxAPI<SESS_T extends Session> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    /**
     * The listener is ignored and nothing is returned, unlike the SDK, which reports progress to
     * it and returns the stored file's Entry.
     */
    public void putFileOverwrite(String path, InputStream is, long length, Object listener)
            throws DropboxException {
        File file = appFile(path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), is.readNBytes((int) length));
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
    }

    public void getFile(String path, String rev, OutputStream os, Object listener)
            throws DropboxException {
        File file = appFile(path);
        if (!file.isFile()) {
            throw new DropboxException("404 Not Found: " + path);
        }
        try {
            Files.copy(file.toPath(), os);
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
    }

    private File appFile(String path) throws DropboxException {
        if (session.getAccessTokenPair() == null) {
            throw new DropboxException("401 Unauthorized: the session is not linked");
        }
        return new File(System.getProperty("dropbox.folder",
                System.getProperty("java.io.tmpdir") + "/dropbox-app-folder"), path);
    }
}
