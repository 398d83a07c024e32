/*
 * Adds an OAuth 1.0a Authorization header to outgoing OkHttp requests whenever the provider
 * reports consumer credentials. Query and form parameters are merged with generated oauth_ values
 * and sorted. They are joined into a base string with the method and normalized URL, then signed
 * with HMAC-SHA1 using the consumer and token secrets. The signature is appended to the oauth_
 * values to build the header. Credentials are read from the provider on every request, so token
 * changes take effect without rebuilding the interceptor.
 */
package com.talteria.android.network;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs HTTP requests with OAuth 1.0a using the HMAC-SHA1 signature method.
 */
public class OAuth1Interceptor implements Interceptor {

    private static final String TAG = "OAuth1Interceptor";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HMAC_SHA1 = "HmacSHA1";

    private final OAuthCredentialsProvider credentialsProvider;

    public OAuth1Interceptor(OAuthCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // Without a consumer key and secret the request passes through untouched and carries no
        // Authorization header.
        if (!credentialsProvider.hasConsumerCredentials()) {
            return chain.proceed(original);
        }

        Request signed = signRequest(original);
        return chain.proceed(signed);
    }

    private Request signRequest(Request request) {
        // This list ends up holding request and oauth_ parameters and is sorted in place during
        // signing; oauthParameters keeps its own insertion order for the header.
        List<Parameter> parameters = collectParameters(request);
        String nonce = generateNonce();
        String timestamp = generateTimestamp();

        List<Parameter> oauthParameters = new ArrayList<>();
        oauthParameters.add(new Parameter("oauth_consumer_key", credentialsProvider.getConsumerKey()));
        oauthParameters.add(new Parameter("oauth_nonce", nonce));
        oauthParameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        oauthParameters.add(new Parameter("oauth_timestamp", timestamp));
        oauthParameters.add(new Parameter("oauth_version", "1.0"));

        // A null or empty access token leaves oauth_token out of both the signature and the
        // header, covering requests made before a user token exists.
        if (!isEmpty(credentialsProvider.getAccessToken())) {
            oauthParameters.add(new Parameter("oauth_token", credentialsProvider.getAccessToken()));
        }

        parameters.addAll(oauthParameters);

        String signature;
        try {
            signature = calculateSignature(request, parameters);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to calculate OAuth signature", e);
            // If HMAC setup fails, the request is still sent, but unsigned.
            return request;
        }

        // Added only after signing, so the signature never appears in its own base string; it ends
        // up last in the header.
        oauthParameters.add(new Parameter("oauth_signature", signature));

        String authorization = buildAuthorizationHeader(oauthParameters);
        return request.newBuilder()
                .header("Authorization", authorization)
                .build();
    }

    List<Parameter> collectParameters(Request request) {
        List<Parameter> parameters = new ArrayList<>();
        HttpUrl url = request.url();

        // queryParameterValue gives decoded values; a parameter without '=' yields null, which
        // Parameter turns into "".
        for (int i = 0; i < url.querySize(); i++) {
            String name = url.queryParameterName(i);
            String value = url.queryParameterValue(i);
            parameters.add(new Parameter(name, value));
        }

        RequestBody body = request.body();
        // Only URL-encoded form bodies are included; other body types add nothing to the
        // signature.
        if (body instanceof FormBody) {
            FormBody formBody = (FormBody) body;
            for (int i = 0; i < formBody.size(); i++) {
                parameters.add(new Parameter(formBody.name(i), formBody.value(i)));
            }
        }

        return parameters;
    }

    private String buildAuthorizationHeader(List<Parameter> parameters) {
        StringBuilder builder = new StringBuilder();
        builder.append("OAuth ");

        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = parameters.get(i);
            builder.append(percentEncode(parameter.key))
                    .append("=\"")
                    .append(percentEncode(parameter.value))
                    .append('"');
            if (i < parameters.size() - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private String calculateSignature(Request request,
                                      List<Parameter> parameters) throws GeneralSecurityException {
        // Sorting by key then value orders duplicate keys, so a=2 and a=1 become a=1&a=2.
        Collections.sort(parameters);
        StringBuilder parameterString = new StringBuilder();
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = parameters.get(i);
            parameterString.append(percentEncode(parameter.key))
                    .append('=')
                    .append(percentEncode(parameter.value));
            if (i < parameters.size() - 1) {
                parameterString.append('&');
            }
        }

        String method = request.method().toUpperCase(Locale.US);
        String baseUrl = normalizeUrl(request.url());
        String baseString = method + "&" + percentEncode(baseUrl) + "&" +
                percentEncode(parameterString.toString());

        // A null token secret still leaves the trailing '&', giving a key such as secret&.
        String signingKey = percentEncode(credentialsProvider.getConsumerSecret()) + "&" +
                percentEncode(defaultString(credentialsProvider.getTokenSecret()));

        Mac mac = Mac.getInstance(HMAC_SHA1);
        SecretKeySpec keySpec = new SecretKeySpec(
                signingKey.getBytes(StandardCharsets.UTF_8),
                HMAC_SHA1);
        mac.init(keySpec);
        byte[] signatureBytes = mac.doFinal(
                baseString.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
    }

    private String normalizeUrl(HttpUrl url) {
        StringBuilder normalized = new StringBuilder();
        // The query string is left out because its parameters already enter the base string
        // through the sorted list.
        normalized.append(url.scheme()).append("://").append(url.host());
        if (!isDefaultPort(url)) {
            normalized.append(':').append(url.port());
        }
        normalized.append(url.encodedPath());
        return normalized.toString();
    }

    private boolean isDefaultPort(HttpUrl url) {
        return (url.scheme().equals("http") && url.port() == 80)
                || (url.scheme().equals("https") && url.port() == 443);
    }

    private String generateNonce() {
        long nonce = Math.abs(RANDOM.nextLong());
        return Long.toString(nonce);
    }

    private String generateTimestamp() {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        return Long.toString(seconds);
    }

    private String percentEncode(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder encoded = new StringBuilder();
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Works on UTF-8 bytes: é becomes %C3%A9 and a space %20; the %02X format prints a
        // negative byte as its unsigned hex value.
        for (byte bValue : bytes) {
            char character = (char) bValue;
            if (isUnreserved(character)) {
                encoded.append(character);
            } else {
                encoded.append(String.format(Locale.US, "%%%02X", bValue));
            }
        }
        return encoded.toString();
    }

    private String defaultString(String value) {
        return value == null ? "" : value;
    }

    private boolean isUnreserved(char c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '-'
                || c == '.'
                || c == '_'
                || c == '~';
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static class Parameter implements Comparable<Parameter> {
        final String key;
        final String value;

        Parameter(String key, String value) {
            // Null keys or values become empty strings, so sorting and encoding never meet null.
            this.key = key == null ? "" : key;
            this.value = value == null ? "" : value;
        }

        @Override
        public int compareTo(Parameter other) {
            int keyCompare = key.compareTo(other.key);
            if (keyCompare != 0) {
                return keyCompare;
            }
            return value.compareTo(other.value);
        }
    }
}
