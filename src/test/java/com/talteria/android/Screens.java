package com.talteria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.AuthService;
import com.talteria.android.webservice.LoginResponse;
import com.talteria.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the Android host's part for tests and the start: opens the screens that the app starts. */
public class Screens {

    private static StubServer sServer;

    /**
     * The stub server, started once, with the app pointed at it. Robolectric makes a new application for
     * each test, so the Retrofit clients that the app keeps (built with the application of the first
     * test) are dropped, to be built again as the app's first request needs them.
     */
    public static StubServer server() throws IOException {
        if (sServer == null) {
            sServer = StubServer.start(0);
        }
        System.setProperty("talteria.api", sServer.baseUrl());
        ReflectionHelpers.setStaticField(RetrofitFactory.class, "authenticatedRetrofit", null);
        ReflectionHelpers.setStaticField(RetrofitFactory.class, "unauthenticatedRetrofit", null);
        return sServer;
    }

    /** A user of an account on the stub server, logged in through the app's own log-in call. */
    public static TalteriaApplication loggedInOnServer(String email) throws IOException {
        server().createAccount("Ann Lee", email, "secret12");
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret12");
        params.put("client", "talteria_android");
        params.put("turnstile", "token");
        LoginResponse login = RetrofitFactory.getUnauthenticatedInstance().create(AuthService.class)
                .login(params).execute().body();
        TalteriaApplication app = (TalteriaApplication) RuntimeEnvironment.getApplication();
        app.logInUser(email, login);
        return app;
    }

    /**
     * A user who logged in and synced before, the state that the log-in and the first sync leave,
     * with auto sync off so that no screen reaches for a server.
     */
    public static TalteriaApplication loggedIn() {
        TalteriaApplication app = (TalteriaApplication) RuntimeEnvironment.getApplication();
        app.setLoggedIn();
        app.setUserEmail("ann@example.com");
        app.setLastSyncTime(System.currentTimeMillis());
        app.setAutoSyncEnabled(false);
        return app;
    }

    /** Opens the screen of the next intent that the app started, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the launcher, then each screen that it leads to, and returns the last one. */
    public static Activity start() throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        for (Activity next = next(); next != null; next = next()) {
            screen = next;
        }
        return screen;
    }

    /** The texts that a screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
