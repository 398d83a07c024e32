/*
 * Lazily builds and caches two Retrofit instances, one authenticated and one not. Each wraps an
 * OkHttp client from HttpClientFactory, which receives a credentials provider tied to the
 * application and the authenticated flag. Both share a Gson converter and a base URL from the
 * talteria.api system property.
 */
package com.talteria.android.network;

import com.talteria.android.TalteriaApplication;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides configured Retrofit instances for authenticated and
 * unauthenticated API access.
 */
public final class RetrofitFactory {

    /**
     * Volatile, so a thread that sees a non-null value also sees the fully built instance when
     * reading outside the lock.
     */
    private static volatile Retrofit authenticatedRetrofit;
    private static volatile Retrofit unauthenticatedRetrofit;

    private RetrofitFactory() {
    }

    /**
     * Retrieve the default authenticated Retrofit instance.
     */
    public static Retrofit getInstance() {
        return getAuthenticatedInstance();
    }

    /**
     * Retrieve the authenticated Retrofit instance.
     */
    public static Retrofit getAuthenticatedInstance() {
        if (authenticatedRetrofit == null) {
            // The second null check under the class lock ensures concurrent first callers build at
            // most one instance; both getters share this lock.
            synchronized (RetrofitFactory.class) {
                if (authenticatedRetrofit == null) {
                    authenticatedRetrofit = buildRetrofit(true);
                }
            }
        }
        return authenticatedRetrofit;
    }

    /**
     * Retrieve the unauthenticated Retrofit instance.
     */
    public static Retrofit getUnauthenticatedInstance() {
        if (unauthenticatedRetrofit == null) {
            synchronized (RetrofitFactory.class) {
                if (unauthenticatedRetrofit == null) {
                    unauthenticatedRetrofit = buildRetrofit(false);
                }
            }
        }
        return unauthenticatedRetrofit;
    }

    private static Retrofit buildRetrofit(boolean authenticated) {
        TalteriaOAuthCredentialsProvider credentialsProvider = new TalteriaOAuthCredentialsProvider(TalteriaApplication.getApp());
        OkHttpClient client = HttpClientFactory.create(credentialsProvider, authenticated);

        // The property must be set before the first build, since the resulting instance is cached
        // for later calls.
        String base = ensureTrailingSlash(System.getProperty("talteria.api", "https://journal.example/api/"));

        return new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static String ensureTrailingSlash(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("Base API endpoint is not configured");
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
