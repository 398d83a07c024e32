/*
 * Drives the email/password sign-in screen. A CAPTCHA widget hosted in a WebView must supply a
 * token before the login button is enabled. A button tap runs startOnlineCheck, which checks
 * connectivity in the background and may ask the user to confirm wiping another account's data;
 * performLogin then shows a progress dialog and calls startLogin. startLogin posts the credentials
 * and token off the UI thread and, on success, merges or wipes local data before storing the new
 * login. Its callback then either routes to the next screen or resets the CAPTCHA for another
 * attempt. The token field is shared between the widget listener, the background task and the
 * callbacks.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.AuthService;
import com.talteria.android.turnstile.TurnstileController;
import com.talteria.android.webservice.LoginResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog, so the two values must stay
     * distinct.
     */
    private static final int DIALOG_GO_PRO = 1;
    private static final int DIALOG_NEW_USER_ID = 0;
    private Button mBtnLogin;
    private EditText mEmail;
    private EditText mPassword;
    private ProgressDialog mProgressDialog;
    /**
     * Filled from launch extras and read only when routing after a successful login, where each id
     * counts as set only when it is above 0.
     */
    private boolean mOpenNewEntry;
    private long mRequestedJournalId;
    private long mRequestedEntryId;
    private String mLoginErrorMsg;
    /**
     * Sent back to the welcome flow on up navigation so it reopens on the same page; defaults to
     * 1.
     */
    private int mWelcomeFlowPage;
    private boolean mLoginSuccess;
    private boolean mIsOnline;
    /**
     * Read once from preferences in setUpFields. When true, the wipe confirmation is skipped and a
     * successful login merges journals instead of wiping them, after which the flag is removed.
     */
    private boolean mIsMerge;
    private TurnstileController mTurnstileController;
    private WebView mTurnstileWebView;
    /**
     * Written by the CAPTCHA listener and by the error callback, and read inside the background
     * login task, so it is volatile to make the latest write visible across threads.
     */
    private volatile String mTurnstileToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        setUpFields();

        Bundle extras = getIntent().getExtras();


        // Without extras, mOpenNewEntry keeps its default false and mRequestedJournalId keeps 0.
        // Routing tests ids with > 0, so 0 behaves the same as the -1 used when an extra is
        // missing.
        if (extras != null)
        {
            String toastMsg = extras.getString("toast_message");
            mOpenNewEntry = extras.getBoolean("openNewEntry");
            mRequestedJournalId = extras.getLong("journalId", -1);
            mRequestedEntryId = extras.getLong("entryId", -1);
            mWelcomeFlowPage = extras.getInt("welcomeFlowPage", 1);

            // A null or empty message is ignored, so callers can always pass the key.
            if (toastMsg != null && toastMsg.length() > 0)
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
        }
        else
        {
            mRequestedEntryId = -1;
            mWelcomeFlowPage = 1;
        }
    }

    private void setUpFields()
    {
        mEmail = (EditText)findViewById(R.id.email);
        mPassword = (EditText)findViewById(R.id.password);
        mBtnLogin = (Button)findViewById(R.id.login_button);
        mTurnstileWebView = findViewById(R.id.turnstile_webview);

        // When the layout has no CAPTCHA view, the button is never disabled here and
        // startOnlineCheck skips its token check.
        if (mTurnstileWebView != null) {
            mTurnstileController = new TurnstileController(mTurnstileWebView, new TurnstileController.TokenListener() {
                @Override
                public void onToken(String token) {
                    // The token is stored before the button is enabled, so a tap can never see an
                    // enabled button with no token. The UI change is posted with runOnUiThread
                    // because this listener may not be on the main thread.
                    mTurnstileToken = token;
                    runOnUiThread(() -> setLoginEnabled(true));
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show());
                }
            });

            // The button starts disabled and is re-enabled only by onToken.
            setLoginEnabled(false);
            mTurnstileController.initAndLoad();
        }

        SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);

        mIsMerge = prefs.getBoolean("mergeAccounts", false);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOnlineCheck();
            }
        });

        TextView forgotPass = (TextView)findViewById(R.id.forgot_password);
        forgotPass.setText(Html.fromHtml("<a href=\"https://journal-site.example/app/forgot-password\">Forgot password?</a>"));
        forgotPass.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dimming to 0.6 alpha makes the disabled state visible. The null check covers calls made
     * before mBtnLogin is assigned.
     */
    private void setLoginEnabled(boolean enabled) {
        if (mBtnLogin == null) return;
        mBtnLogin.setEnabled(enabled);
        mBtnLogin.setAlpha(enabled ? 1f : 0.6f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                Intent intent = new Intent(this, WelcomeFlowActivity.class);
                intent.putExtra("page", mWelcomeFlowPage);
                // CLEAR_TOP returns to the existing welcome flow instance instead of stacking a
                // new one on top of this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isDifferentUser()
    {
        return (getApp().getUserEmail().length() > 0 && !mEmail.getText().toString().equals(getApp().getUserEmail()));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id)
        {
            case DIALOG_NEW_USER_ID:
                builder = new AlertDialog.Builder(this);
                // Continue only starts the login. Data is wiped later in startLogin, and only if
                // the server accepts the credentials, so a failed login leaves the old account's
                // data in place.
                builder.setMessage(R.string.previous_account_will_be_wiped).setCancelable(false).setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        performLogin();
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_GO_PRO:
                builder = new AlertDialog.Builder(this);
                // The buttons are swapped from the usual order: the positive button "not now" just
                // closes, and the negative button opens the upgrade screen.
                builder.setMessage(R.string.login_must_be_pro)
                        .setCancelable(false)
                        .setPositiveButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the Go Pro screen
                        Intent intent = new Intent(getApplicationContext(), GoProActivity.class);
                        startActivity(intent);
                    }
                });

                dialog = builder.create();
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    private void performLogin()
    {
        // The progress dialog is skipped while finishing, but the login still runs. Later
        // dismissals check for null, so a missing dialog is tolerated.
        if (!LoginActivity.this.isFinishing())
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.checking_login), true);
        startLogin();
    }

    public TalteriaApplication getApp()
    {
        return ((TalteriaApplication)getApplication());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mTurnstileController != null) {
            // Deactivates the CAPTCHA controller and pauses the WebView's timers while hidden.
            // WebView errors are swallowed so pausing cannot crash the activity.
            mTurnstileController.setActive(false);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.onPause();
                mTurnstileWebView.pauseTimers();
                mTurnstileWebView.stopLoading();
            } catch (Throwable ignored) {}
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // The dialog is dismissed and the field cleared, so the login callbacks' null check
            // skips dismissing a dialog that is no longer attached.
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mTurnstileController != null) {
            // Mirrors onPause: reactivates the controller and resumes the WebView timers.
            mTurnstileController.setActive(true);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.onResume();
                mTurnstileWebView.resumeTimers();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs the call synchronously, so it must be called off the UI thread. A 2xx response returns
     * its body. A non-2xx response with a non-empty body is parsed as a LoginResponse, so the
     * server's error message reaches the user. A non-2xx response with no body, or a network or
     * JSON failure (logged), returns null.
     */
    private LoginResponse executeAuthCall(Call<LoginResponse> call) {
        try {
            Response<LoginResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body();
            }

            if (response.errorBody() != null) {
                // The error body stream can be read only once, so it is read into a string before
                // parsing.
                String errorBody = response.errorBody().string();
                if (errorBody != null && !errorBody.isEmpty()) {
                    return new Gson().fromJson(errorBody, LoginResponse.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.e("LoginActivity", "Login request failed", e);
        }

        return null;
    }

    private void startLogin()
    {
        BackgroundExecutor.run(() -> {
            String email = mEmail.getText().toString();
            String password = mPassword.getText().toString();
            String token = mTurnstileToken;

            // Repeats the UI-side token check because the token may have been cleared between the
            // tap and this task.
            if (token == null || token.trim().isEmpty()) {
                return BackgroundExecutor.Result.error("Please complete the CAPTCHA.");
            }

            Map<String, Object> loginParams = new HashMap<>();
            loginParams.put("email", email);
            loginParams.put("password", password);
            loginParams.put("client", "talteria_android");
            loginParams.put("turnstile", token);

            LoginResponse authResponse = executeAuthCall(RetrofitFactory
                    .getUnauthenticatedInstance()
                    .create(AuthService.class)
                    .login(loginParams));

            if (authResponse != null && authResponse.isSuccess()) {
                // Merging removes the flag with commit, which writes synchronously on this
                // background thread. Otherwise a different user's data is wiped. Either step runs
                // before logInUser stores the new account, so the fresh login is never wiped.
                if (mIsMerge) {
                    Utils.mergeJournals(LoginActivity.this);
                    SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("mergeAccounts");
                    edit.commit();
                } else if (isDifferentUser()) {
                    getApp().wipeData();
                }
                getApp().logInUser(email, authResponse);
                getApp().resumePendingPurchasesWithUserFeedback();
                try {
                    JSONObject eventProps = new JSONObject();
                    // Marks the analytics event as coming from an entry link when an entry id
                    // above 0 was passed in.
                    eventProps.put("from_lg_link", mRequestedEntryId > 0);
                    getApp().trackMixpanelEvent("Login", eventProps);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return BackgroundExecutor.Result.success(true);
            }
            // If the server gave no response body, parsing failed or the error has no message, a
            // generic message is shown. Otherwise the server's own error message is used.
            return BackgroundExecutor.Result.error(authResponse != null && authResponse.getErrorMessage() != null
                    ? authResponse.getErrorMessage()
                    : "There was an error logging you in.  Please try again.");
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

                // Ensure progress dialog is dismissed
                if (!LoginActivity.this.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Register for push notifications if needed
                if (Utils.checkPlayServices(LoginActivity.this)) {
                    if (getApp().getRegistrationId().isEmpty()) {
                        PushRegistrationManager.fetchAndRegister(getApp());
                    }
                }
                else {
                    Log.i("LoginActivity", "No valid Google Play Services APK found.");
                }

                getApp().setUnlocked();

                String msg = null;
                Intent intent;
                // Chooses the destination in order. Example: openNewEntry true with journalId 5
                // opens EntriesActivity composing in journal 5. Otherwise, entryId 42 is looked up
                // by remote id and mapped to local entry and journal ids. With neither, the user
                // goes to initial sync or the journal list.
                if (mOpenNewEntry && mRequestedJournalId > 0) {
                    intent = new Intent(LoginActivity.this, EntriesActivity.class);
                    intent.putExtra("journalId", mRequestedJournalId);
                    intent.putExtra("openNewEntry", true);
                }
                else if (mRequestedEntryId > 0) {
                    TalteriaDbAdapter mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
                    mDbHelper.open();

                    Cursor c = mDbHelper.fetchEntryByRemoteId(mRequestedEntryId);
                    // No matching row leads to the journal list with a message. A last sync time
                    // of 0 means no sync has finished, so the entry may simply not be downloaded
                    // yet.
                    if (c.moveToFirst()) {
                        long entryId = c.getLong(c.getColumnIndexOrThrow("_id"));
                        long journalId = c.getLong(c.getColumnIndexOrThrow("localJournalId"));
                        intent = new Intent(LoginActivity.this, EntriesActivity.class);
                        intent.putExtra("journalId", journalId);
                        intent.putExtra("entryId", entryId);
                    }
                    else {
                        // Entry may not yet be ready if initial sync hasn't completed or entry id was incorrect
                        if (getApp().getLastSyncTime() == 0L) {
                            msg = "Please wait for the initial sync to complete before accessing your entry.";
                        } else {
                            msg = "Sorry, that entry could not be found.";
                        }
                        intent = new Intent(LoginActivity.this, JournalListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    // The cursor and database are closed before the next activity starts, on both
                    // the found and not-found paths.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    mDbHelper.close();
                }
                else {
                    // Either do initial sync or continue to journal list
                    if (getApp().getLastSyncTime() == 0L) {
                        intent = new Intent(LoginActivity.this, InitialSyncActivity.class);
                        // Both targets clear the task, so Back cannot return to the login screen
                        // or the welcome flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent = new Intent(LoginActivity.this, JournalListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                }
                startActivity(intent);
                if (msg != null) {
                    // The toast is shown after starting the next activity, and this one finishes
                    // right after.
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
                finish();
            }

            @Override
            public void onError(String error) {
                if (!LoginActivity.this.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // After any failure the token is dropped, the button disabled and the widget
                // reloaded, so another attempt needs a new token from onToken.
                mTurnstileToken = null;
                setLoginEnabled(false);
                if (mTurnstileController != null) {
                    mTurnstileController.reload();
                }
                // An exact string match on the message chosen in startLogin. Any other text,
                // including the generic fallback, is shown as a toast.
                if (error.equals("You must be a Talteria Pro subscriber.")) {
                    showDialog(DIALOG_GO_PRO);
                }
                else {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void startOnlineCheck()
    {
        // The connectivity check runs through BackgroundExecutor. A failure uses the
        // connect_to_login string and no login is attempted.
        BackgroundExecutor.run(() -> {
            if (Utils.isOnline(LoginActivity.this)) {
                return BackgroundExecutor.Result.success(true);
            }
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_login));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (mTurnstileController != null) {
                    String token = mTurnstileToken;
                    // Checked only when the CAPTCHA controller exists, matching the layouts where
                    // the button was disabled.
                    if (token == null || token.trim().isEmpty()) {
                        Toast.makeText(LoginActivity.this, "Please complete the CAPTCHA.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Merging keeps the existing data, so no wipe confirmation is needed. Otherwise a
                // different user must confirm before performLogin runs.
                if (!mIsMerge && isDifferentUser()) {
                    if (!LoginActivity.this.isFinishing()) {
                        showDialog(DIALOG_NEW_USER_ID);
                    }
                }
                else {
                    performLogin();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Teardown order: deactivate the controller, stop and blank the page, detach the WebView
        // from its parent, then destroy it and clear the field before super.onDestroy. Errors
        // before destroy are ignored so destroy still runs.
        if (mTurnstileController != null) {
            mTurnstileController.setActive(false);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.stopLoading();
                mTurnstileWebView.loadUrl("about:blank");
                if (mTurnstileWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mTurnstileWebView.getParent()).removeView(mTurnstileWebView);
                }
            } catch (Throwable ignored) {}
            mTurnstileWebView.destroy();
            mTurnstileWebView = null;
        }
        super.onDestroy();
    }
}
