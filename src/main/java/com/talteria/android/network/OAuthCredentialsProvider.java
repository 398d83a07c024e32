package com.talteria.android.network;

/**
 * Supplies the credentials used to sign requests with OAuth.
 */
public interface OAuthCredentialsProvider {

    /**
     * @return {@code true} when consumer key/secret are available and
     * OAuth signing should take place.
     */
    boolean hasConsumerCredentials();

    /**
     * Any of these may return null or empty; the signer treats an empty token as absent and a null
     * token secret as "".
     */
    String getConsumerKey();

    String getConsumerSecret();

    String getAccessToken();

    String getTokenSecret();
}
