package com.talteria.android.network;

import com.talteria.android.TalteriaApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Builds the OkHttp clients behind RetrofitFactory: 10 s to connect and 100 s to read, as the old
 * RestClient had. Only the authenticated client signs requests, and a 401 reply to a signed request
 * logs the user out.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static OkHttpClient create(OAuthCredentialsProvider credentialsProvider, boolean authenticated) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS);
        if (authenticated) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = chain.proceed(chain.request());
                    if (response.code() == 401 && credentialsProvider.hasConsumerCredentials()) {
                        TalteriaApplication.getApp().handleUnauthorizedResponse();
                    }
                    return response;
                }
            });
            builder.addInterceptor(new OAuth1Interceptor(credentialsProvider));
        }
        return builder.build();
    }
}
