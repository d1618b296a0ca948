// Stand-in for Dropbox's Core API v1 SDK (see DropboxAPI): a refused or failed call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
