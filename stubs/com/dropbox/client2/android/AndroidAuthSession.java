// Stand-in for Dropbox's Core API v1 SDK (see DropboxAPI). Sign-in is a plain stand-in: after
// startAuthentication the link has succeeded, and finishAuthentication hands out a new token pair.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

    private AccessTokenPair token;
    private boolean authenticationStarted;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair token) {
        this.token = token;
    }

    public boolean isLinked() {
        return token != null;
    }

    /**
     * Only sets a flag that counts as a successful sign-in, unlike the SDK, which opens Dropbox's
     * authorization screen.
     */
    public void startAuthentication(Context context) {
        authenticationStarted = true;
    }

    public boolean authenticationSuccessful() {
        return authenticationStarted;
    }

    public void finishAuthentication() {
        authenticationStarted = false;
        token = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public AccessTokenPair getAccessTokenPair() {
        return token;
    }
}
