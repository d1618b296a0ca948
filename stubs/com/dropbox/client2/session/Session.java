// Stand-in for Dropbox's Core API v1 SDK (see DropboxAPI): a session and its access type.
package com.dropbox.client2.session;

public interface Session {

    enum AccessType { APP_FOLDER }

    AccessTokenPair getAccessTokenPair();
}
