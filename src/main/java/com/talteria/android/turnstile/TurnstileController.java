package com.talteria.android.turnstile;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the Cloudflare Turnstile CAPTCHA in a WebView. The page is built here; the widget script
 * is loaded from Cloudflare when the page loads. The widget's callbacks reach the app through a
 * JavaScript bridge named "TalteriaTurnstile" and are handed to the TokenListener. They arrive on
 * the WebView's bridge thread, not on the UI thread.
 */
public class TurnstileController {

    public interface TokenListener {
        void onToken(String token);
        void onError(String message);
    }

    private static final String BRIDGE_NAME = "TalteriaTurnstile";
    // Cloudflare's public test sitekey: the widget always passes.
    private static final String SITE_KEY = "1x00000000000000000000AA";
    private static final String PAGE_URL = "https://journal-site.example/";

    private final WebView mWebView;
    private final TokenListener mListener;
    private volatile boolean mActive = true;

    public TurnstileController(WebView webView, TokenListener listener) {
        mWebView = webView;
        mListener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initAndLoad() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        load();
    }

    /**
     * Loads the page again, which renders a fresh widget; the next token comes through onToken.
     */
    public void reload() {
        load();
    }

    /**
     * While inactive (the screen is paused or gone) the widget's callbacks are dropped.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    private void load() {
        mWebView.loadDataWithBaseURL(PAGE_URL, buildPage(), "text/html", "UTF-8", null);
    }

    private static String buildPage() {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<script src=\"https://challenges.cloudflare.com/turnstile/v0/api.js\" async defer></script>"
                + "</head><body style=\"margin:0\">"
                + "<div class=\"cf-turnstile\" data-sitekey=\"" + SITE_KEY + "\""
                + " data-callback=\"onTurnstileToken\" data-error-callback=\"onTurnstileError\""
                + " data-expired-callback=\"onTurnstileExpired\"></div>"
                + "<script>"
                + "function onTurnstileToken(token){" + BRIDGE_NAME + ".onToken(token);}"
                + "function onTurnstileError(code){" + BRIDGE_NAME + ".onError(String(code));return true;}"
                + "function onTurnstileExpired(){" + BRIDGE_NAME + ".onExpired();}"
                + "</script></body></html>";
    }

    /**
     * The object the page's script calls.
     */
    public class Bridge {
        @JavascriptInterface
        public void onToken(String token) {
            if (mActive) {
                mListener.onToken(token);
            }
        }

        @JavascriptInterface
        public void onError(String code) {
            if (mActive) {
                mListener.onError("The CAPTCHA could not be completed (" + code + "). Please try again.");
            }
        }

        @JavascriptInterface
        public void onExpired() {
            if (mActive) {
                mListener.onError("The CAPTCHA expired. Please complete it again.");
            }
        }
    }
}
