/*
 * Robolectric tests that drive the sign-up, log-in, first-sync and log-out screens against a
 * StubServer, checking screen order, toasts and the local database. setUp prepares each test
 * through SyncTest and opens the database, and tearDown waits on UpgradeTest's background work.
 * The static helpers at the end are shared steps. They type into fields, play the CAPTCHA by
 * calling the controller's bridge directly, and poll with await, which idles the main looper so
 * background replies reach the UI.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.turnstile.TurnstileController;
import com.talteria.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private TalteriaApplication mApp;
    private TalteriaDbAdapter mDb;

    @Before
    public void setUp() {
        SyncTest.host();
        SyncTest.online();
        mApp = (TalteriaApplication) RuntimeEnvironment.getApplication();
        // Opened here so tests can seed and read journals and entries directly.
        mDb = TalteriaDbAdapter.getInstance(mApp).open();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so background work a test started is waited for before the next
        // test begins.
        UpgradeTest.waitForBackgroundWork();
    }

    @Test
    public void signUpMakesTheAccountSyncsItsJournalAndOpensOnboarding() throws Exception {
        StubServer server = Screens.server();
        Activity signUp = openFromWelcome(R.id.welcome_sign_up_button);
        type(signUp, R.id.full_name, "Bea Cruz");
        type(signUp, R.id.email, "bea@example.com");
        type(signUp, R.id.password, "secret12");
        passCaptcha(signUp);
        signUp.findViewById(R.id.sign_up_button).performClick();

        assertEquals(InitialSyncActivity.class, awaitNext().getClass());
        assertEquals(OnboardingActivity.class, awaitNext().getClass());
        assertEquals(JournalListActivity.class, Screens.next().getClass());
        // The new account has one journal on the server, and the local database has one journal
        // named My Journal.
        assertEquals(1, server.list("bea@example.com", "journal").size());
        assertTrue(mApp.isLoggedIn());
        assertEquals("Bea Cruz", mApp.getUserName());
        assertEquals(List.of("My Journal"), journalNames());
    }

    @Test
    public void signUpErrorsAskForTheCaptchaAndShowTheServersMessage() throws Exception {
        Screens.server().createAccount("Cy Ray", "cyr@example.com", "secret12");
        Activity signUp = openFromWelcome(R.id.welcome_sign_up_button);
        type(signUp, R.id.email, "cyr@example.com");
        type(signUp, R.id.password, "secret12");

        assertEquals("Please complete the CAPTCHA.", click(signUp, R.id.sign_up_button));
        passCaptcha(signUp);
        assertEquals("Please enter your full name, email address and password.", click(signUp, R.id.sign_up_button));
        type(signUp, R.id.full_name, "Cy Ray");
        // A new token is handed over before the last click as well.
        passCaptcha(signUp);
        assertEquals("An account with this email address already exists.", click(signUp, R.id.sign_up_button));
        assertFalse(mApp.isLoggedIn());
    }

    @Test
    public void logInAfterAnotherUserWarnsOfTheWipeThenSyncsTheAccountsJournalsAndEntries() throws Exception {
        StubServer server = Screens.server();
        server.createAccount("Dee Moss", "dee@example.com", "secret12");
        long journal = server.addJournal("dee@example.com", "Lisbon");
        server.addEntry(journal, "Trams", "<p>Yellow</p>");
        // Another user's email plus a local journal makes the log-in show the wipe warning, which
        // the test confirms with the positive button.
        mApp.setUserEmail("old@example.com");
        mDb.createJournal("Old user's journal");

        Activity login = openFromWelcome(R.id.welcome_log_in_button);
        type(login, R.id.email, "dee@example.com");
        type(login, R.id.password, "secret12");
        passCaptcha(login);
        login.findViewById(R.id.login_button).performClick();
        AlertDialog warning = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(login.getString(R.string.previous_account_will_be_wiped), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(InitialSyncActivity.class, awaitNext().getClass());
        assertEquals(JournalListActivity.class, awaitNext().getClass());
        // The old user's journal is gone; journalNames sorts the names, so Lisbon comes before My
        // Journal.
        assertEquals(List.of("Lisbon", "My Journal"), journalNames());
        Cursor entries = mDb.fetchAllEntries();
        assertTrue(entries.moveToFirst());
        assertEquals("Trams", entries.getString(entries.getColumnIndexOrThrow("title")));
        assertEquals("dee@example.com", mApp.getUserEmail());
    }

    @Test
    public void logInWithAWrongPasswordShowsTheServersMessage() throws Exception {
        Screens.server().createAccount("Eve Lind", "eve@example.com", "secret12");
        Activity login = openFromWelcome(R.id.welcome_log_in_button);
        type(login, R.id.email, "eve@example.com");
        type(login, R.id.password, "wrong");
        passCaptcha(login);

        assertEquals("The email or password you entered is incorrect.", click(login, R.id.login_button));
        assertFalse(mApp.isLoggedIn());
        // After the refusal the log-in button stays disabled.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void aLogInOrSignUpRefusedWithoutAMessageShowsTheGenericError() throws Exception {
        Activity login = openFromWelcome(R.id.welcome_log_in_button);
        // A server that refuses every log-in with an error that carries no message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding to port 0 lets the system pick a free port, which is read back below. The
        // handler answers 200 with an error object that has no message, so isSuccess is false
        // while getErrorMessage returns null, and each screen must fall back to its generic text.
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"error\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The byte count becomes the Content-Length header, so it is taken from the encoded
            // bytes rather than the string.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        System.setProperty("talteria.api", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/api/");
        // Clears RetrofitFactory's cached unauthenticated instance as well: a Retrofit fixes its
        // base URL when built, so an instance built earlier would keep calling the earlier
        // address.
        ReflectionHelpers.setStaticField(RetrofitFactory.class, "unauthenticatedRetrofit", null);
        String generic = "There was an error logging you in.  Please try again.";
        try {
            type(login, R.id.email, "kit@example.com");
            type(login, R.id.password, "secret12");
            passCaptcha(login);
            assertEquals(generic, click(login, R.id.login_button));

            // The old log-in screen needs no CAPTCHA. On failure it must stay open rather than
            // finish.
            Activity old = Robolectric.buildActivity(LoginLockingActivity.class).setup().get();
            type(old, R.id.email, "kit@example.com");
            type(old, R.id.password, "secret12");
            assertEquals(generic, click(old, R.id.login_button));
            assertFalse(old.isFinishing());

            Activity signUp = openFromWelcome(R.id.welcome_sign_up_button);
            type(signUp, R.id.full_name, "Kit Lane");
            type(signUp, R.id.email, "kit@example.com");
            type(signUp, R.id.password, "secret12");
            passCaptcha(signUp);
            assertEquals("There was an error creating your account.  Please try again.",
                    click(signUp, R.id.sign_up_button));
        } finally {
            // Stopped with no delay inside finally, so the port is released even when an assertion
            // fails.
            refusing.stop(0);
        }
        assertFalse(mApp.isLoggedIn());
    }

    @Test
    public void firstSyncOfALargeAccountGoesOnInBlocksBeforeTheJournalList() throws Exception {
        StubServer server = Screens.server();
        Screens.loggedInOnServer("fay@example.com");
        long journal = server.list("fay@example.com", "journal").get(0).get("id").getAsLong();
        for (int i = 1; i <= 5; i++) {
            server.addEntry(journal, "Day " + i, "<p>" + i + "</p>");
        }
        // With blocks of 2, the five entries arrive in three polls of 2, 2 and 1 before the
        // journal list opens. The finally block restores 50.
        server.setPollBlockSize(2);
        try {
            assertEquals(InitialSyncActivity.class, Screens.start().getClass());
            assertEquals(JournalListActivity.class, awaitNext().getClass());
        } finally {
            server.setPollBlockSize(50);
        }
        // All five entries are stored, polling has ended, and a sync time has been recorded.
        assertEquals(5, mDb.fetchAllEntries().getCount());
        assertFalse(mApp.isPolling());
        assertTrue(mApp.getLastSyncTime() > 0);
    }

    @Test
    public void aRevokedSessionLogsTheUserOutToTheLogInScreen() throws Exception {
        StubServer server = Screens.server();
        // A last sync time is set here, unlike the large-account test, which expects
        // InitialSyncActivity first when no sync time is set.
        Screens.loggedInOnServer("gus@example.com").setLastSyncTime(System.currentTimeMillis());
        // With the tokens revoked, the server refuses the signed calls the journal list makes. The
        // app must then show the log-in screen and the unauthorized_logout toast, and end logged
        // out.
        server.revokeTokens("gus@example.com");

        Robolectric.buildActivity(JournalListActivity.class).setup();
        assertEquals(LoginActivity.class, awaitNext().getClass());
        assertEquals(mApp.getString(R.string.unauthorized_logout), ShadowToast.getTextOfLatestToast());
        assertFalse(mApp.isLoggedIn());
    }

    @Test
    public void logOutDuringASyncLeavesNoSyncMarkedAsRunning() throws Exception {
        Screens.loggedInOnServer("hal@example.com").setLastSyncTime(System.currentTimeMillis());
        mApp.setAutoSyncEnabled(false);
        Activity list = Screens.start();
        shadowOf(list).clickMenuItem(R.id.settings);
        Activity settings = Screens.next();
        // A sync as SyncWorker runs it, on its own thread, while the user logs out.
        AutoSyncTask sync = new AutoSyncTask(mApp, (AsyncTaskCompleteListener<Boolean>) settings, false, true);
        // The steps run in this order: onPreExecute, then the log-out click, then doInBackground
        // and onPostExecute. The log-out therefore lands between the start and the end of the
        // sync.
        sync.onPreExecute();
        ListAdapter rows = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        // The log-out button sits in the last row of the settings list; that row's view is built
        // from the adapter with no recycled view.
        rows.getView(rows.getCount() - 1, null, null).findViewById(R.id.logout_button).performClick();
        assertEquals(LoadingActivity.class, awaitNext().getClass());
        sync.onPostExecute(sync.doInBackground());

        // A sync that ends after log-out must not leave the app marked as syncing.
        assertFalse(mApp.isAppSyncing());
    }

    @Test
    public void oldLogInScreenLogsInFromInsideTheApp() throws Exception {
        Screens.server().createAccount("Ida Holm", "ida@example.com", "secret12");
        Activity login = Robolectric.buildActivity(LoginLockingActivity.class).setup().get();
        type(login, R.id.email, "ida@example.com");
        type(login, R.id.password, "secret12");
        login.findViewById(R.id.login_button).performClick();

        // await stops on true and keeps polling on null, so this waits until the screen finishes.
        await(() -> login.isFinishing() ? true : null);
        // The screen must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(mApp.isLoggedIn());
        assertEquals("Ida Holm", mApp.getUserName());
    }

    @Test
    public void oldStartScreenMakesALocalJournalThatStaysLoggedInOnTheJournalList() throws Exception {
        Screens.server();
        Activity option = Robolectric.buildActivity(LoginOptionActivity.class).setup().get();
        type(option, R.id.new_journal_name, "Garden");
        option.findViewById(R.id.create_journal_btn).performClick();

        assertEquals(JournalListActivity.class, Screens.next().getClass());
        // Waits until no sync is running before reading the database.
        await(() -> mApp.isAppSyncing() ? null : true);
        assertEquals(List.of("Garden"), journalNames());
        // The local-only account is stored under the email value local.
        assertEquals("local", mApp.getUserEmail());
        assertTrue(mApp.isLoggedIn());
    }

    // ---- Steps that the tests share ----

    /** Starts the app logged out and taps a button of the welcome pages. */
    static Activity openFromWelcome(int button) throws Exception {
        Activity welcome = Screens.start();
        welcome.findViewById(button).performClick();
        return Screens.next();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Plays the CAPTCHA widget: its script hands a token to the controller's bridge. */
    static void passCaptcha(Activity screen) {
        // Calls onToken on the bridge registered as TalteriaTurnstile, as the page script would;
        // the token reaches the listener only while the controller is active. The call runs on the
        // test thread, so the main looper is idled afterwards to run anything the listener posted.
        WebView captcha = screen.findViewById(R.id.turnstile_webview);
        ((TurnstileController.Bridge) shadowOf(captcha).getJavascriptInterface("TalteriaTurnstile"))
                .onToken("XXXX.DUMMY.TOKEN.XXXX");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and returns the toast that the app then shows. */
    static String click(Activity screen, int id) throws Exception {
        // Toasts are reset first, so a toast left from an earlier click is not returned.
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        // The toast may appear only after a server reply, so it is polled for.
        return await(ShadowToast::getTextOfLatestToast);
    }

    /** Waits for background work, idling the main looper, until the value is there (20 s at most). */
    static <T> T await(Callable<T> value) throws Exception {
        // Polls every 20 ms until the value is non-null or 20 s pass, and then returns null. The
        // first check runs before any idling, so a value that is already there returns at once. A
        // value that appears on the third poll returns after about 60 ms.
        long end = System.currentTimeMillis() + 20000;
        T result = value.call();
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            result = value.call();
        }
        return result;
    }

    /** Waits until the app starts its next screen, and opens it. */
    static Activity awaitNext() throws Exception {
        // peekNextStartedActivity leaves the intent in place so Screens.next can still open it;
        // the result is null once the 20 s limit passes.
        Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        return next == null ? null : Screens.next();
    }

    /**
     * Sorted, so tests compare names without depending on database order; the cursor is closed
     * after reading.
     */
    private List<String> journalNames() {
        List<String> names = new ArrayList<>();
        Cursor c = mDb.fetchAllJournals();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        java.util.Collections.sort(names);
        return names;
    }
}
