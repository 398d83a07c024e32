/*
 * Supplies OAuth signing credentials by reading the client key, client secret, access token and
 * token secret from the application on each call, so updates to stored tokens are seen without
 * recreating this provider.
 */
package com.talteria.android.network;

import android.text.TextUtils;

import com.talteria.android.TalteriaApplication;

public class TalteriaOAuthCredentialsProvider implements OAuthCredentialsProvider {

    private final TalteriaApplication app;

    public TalteriaOAuthCredentialsProvider(TalteriaApplication app) {
        this.app = app;
    }

    @Override
    public boolean hasConsumerCredentials() {
        // TextUtils.isEmpty treats null as empty, so signing needs both key and secret non-null
        // and non-empty.
        return !TextUtils.isEmpty(getConsumerKey()) && !TextUtils.isEmpty(getConsumerSecret());
    }

    @Override
    public String getConsumerKey() {
        return app.getClientKey();
    }

    @Override
    public String getConsumerSecret() {
        return app.getClientSecret();
    }

    @Override
    public String getAccessToken() {
        return app.getAccessToken();
    }

    @Override
    public String getTokenSecret() {
        return app.getTokenSecret();
    }
}
