// Stand-in for Dropbox's Core API v1 SDK (see DropboxAPI): the app's key pair, which the
// stand-in's sign-in does not check.
package com.dropbox.client2.session;

public class AppKeyPair {

    /**
     * Drops both arguments, unlike the SDK, which keeps them as key and secret.
     */
    public AppKeyPair(String key, String secret) {
    }
}
