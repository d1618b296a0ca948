// Stand-in for Dropbox's Core API v1 SDK (see DropboxAPI): the token pair of a linked account.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
