/*
 * Runs the free-account signup screen. A click on the sign-up button starts startOnlineCheck,
 * which tests connectivity in the background. On success it checks for a CAPTCHA token, may ask
 * before wiping another user's local data, and then calls performSignUp. startCreateAccount posts
 * the form through the unauthenticated auth service, merges or wipes local data, logs the user in
 * and opens the initial sync screen. The widget's token callback writes mTurnstileToken, both
 * signup steps read it, and a failed signup clears it so the widget must issue a new one.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import retrofit2.Call;
import retrofit2.Response;

public class NewAccountActivity extends AppCompatActivity {
    private EditText mFullName;
    private EditText mEmail;
    private EditText mPassword;

    private String mLoginErrorMsg;
    private ProgressDialog mProgressDialog;

    /**
     * Dialog ids handled by onCreateDialog and passed to showDialog.
     */
    private static final int DIALOG_NEW_USER_ID = 0;
    private static final int DIALOG_GO_PRO = 1;

    private boolean mLoginSuccess;
    private boolean mIsOnline;
    /**
     * Read from preferences in setUpFields. When true, a successful signup merges the local
     * journals into the new account instead of wiping them, and the different-user warning is
     * skipped.
     */
    private boolean mIsMerge;

    /**
     * Welcome-flow page to return to on Up. It is 1 when the intent has no extras or no
     * "welcomeFlowPage" key.
     */
    private int mWelcomeFlowPage;

    private Button mSignUpButton;
    private TextView mTermsAndConditions;
    private WebView mTurnstileWebView;
    private TurnstileController mTurnstileController;
    /**
     * Volatile because the widget callback sets it, the background signup task reads it and the
     * error callback clears it. Null or blank means no usable token yet.
     */
    private volatile String mTurnstileToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_signup);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        setUpFields();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String toastMessage = extras.getString("toast_message");
            if (toastMessage != null) {
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
            // getInt falls back to 1 when the extras exist but lack this key.
            mWelcomeFlowPage = extras.getInt("welcomeFlowPage", 1);
        } else {
            mWelcomeFlowPage = 1;
        }
    }

    private void setUpFields() {
        mFullName = (EditText)findViewById(R.id.full_name);
        mEmail = (EditText)findViewById(R.id.email);
        mPassword = (EditText)findViewById(R.id.password);
        mSignUpButton = (Button)findViewById(R.id.sign_up_button);
        mTurnstileWebView = (WebView) findViewById(R.id.turnstile_webview);
        // The CAPTCHA view may be absent from the layout. In that case no controller is built, the
        // button is not disabled here, and the click path skips its token check.
        if (mTurnstileWebView != null) {
            mTurnstileController = new TurnstileController(mTurnstileWebView,
                new TurnstileController.TokenListener() {
                @Override
                public void onToken(String token) {
                    // The token is stored before the button is enabled, so any click made after
                    // enabling sees it. The enabling is posted to the UI thread because the view
                    // may only be touched there.
                    mTurnstileToken = token;
                    runOnUiThread(() -> setSignupEnabled(true));
                }

                @Override
                public void onError(final String message) {
                    runOnUiThread(() -> Toast.makeText(NewAccountActivity.this,
                        message, Toast.LENGTH_LONG).show());
                }
            });
            // The button stays disabled until onToken delivers the first token.
            setSignupEnabled(false);
            mTurnstileController.initAndLoad();
        }

        SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
        mIsMerge = prefs.getBoolean("mergeAccounts", false);

        mTermsAndConditions = (TextView)findViewById(R.id.terms_conditions);
        mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        // The HTML anchors become tappable only because a LinkMovementMethod is set on this view.
        mTermsAndConditions.setText(Html.fromHtml("By pressing \"Create Account\" you are <br> indicating that you agree to our <a href='http://diary.example/m/privacy'><b>Privacy Policy</b></a><br> and <a href='http://diary.example/m/terms'><b>Terms of Service</b></a>."));
        mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startOnlineCheck();
            }
        });
    }

    /**
     * Returns early if the button is missing. A disabled button is dimmed to 60% opacity, and an
     * enabled one is drawn fully opaque.
     */
    private void setSignupEnabled(boolean enabled) {
        if (mSignUpButton == null) {
            return;
        }
        mSignUpButton.setEnabled(enabled);
        mSignUpButton.setAlpha(enabled ? 1f : 0.6f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up returns to the welcome flow at the page it came from. CLEAR_TOP pops activities
            // above an existing welcome-flow instance instead of stacking a new one.
            Intent i = new Intent(this, WelcomeFlowActivity.class);
            i.putExtra("page", mWelcomeFlowPage);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the legacy managed dialogs. The new-user dialog warns that the previous account's
     * data will be wiped, and Continue goes on to performSignUp. The go-pro dialog can open
     * GoProActivity. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
        case DIALOG_NEW_USER_ID:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.previous_account_will_be_wiped)
            .setCancelable(false)
            .setPositiveButton(R.string.continue_text,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    performSignUp();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_GO_PRO:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.login_must_be_pro)
            .setCancelable(false)
            .setPositiveButton(R.string.not_now,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent myIntent = new Intent(getApplicationContext(), GoProActivity.class);
                    startActivity(myIntent);
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    private void performSignUp() {
        // The progress dialog is skipped when the activity is finishing, but the request still
        // starts.
        if (!isFinishing()) {
            mProgressDialog = ProgressDialog.show(NewAccountActivity.this, "",
                    getString(R.string.creating_account), true);
        }
        startCreateAccount();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The widget is deactivated and its WebView paused while hidden. Any exception is
        // swallowed so the rest of onPause still runs.
        if (mTurnstileController != null) {
            mTurnstileController.setActive(false);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.onPause();
                mTurnstileWebView.pauseTimers();
                mTurnstileWebView.stopLoading();
            } catch (Throwable t) {
                // ignore
            }
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared so the signup callbacks' null checks skip dismissing a dialog that is already
        // gone.
        mProgressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTurnstileController != null) {
            mTurnstileController.setActive(true);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.onResume();
                mTurnstileWebView.resumeTimers();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    public TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }

    private boolean isDifferentUser() {
        return (getApp().getUserEmail().length() > 0 && !mEmail.getText().toString().equals(getApp().getUserEmail()));
    }

    /**
     * Runs the call synchronously, so it must not be used on the main thread. A 2xx response
     * returns its body. A non-2xx response with a non-empty error body is parsed as a
     * LoginResponse so the server's message can be shown. An IO or JSON error, or an empty error
     * body, returns null.
     */
    private LoginResponse executeAuthCall(Call<LoginResponse> call) {
        try {
            Response<LoginResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body();
            }

            if (response.errorBody() != null) {
                String body = response.errorBody().string();
                if (body != null && !body.isEmpty()) {
                    return new Gson().fromJson(body, LoginResponse.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.e("NewAccountActivity", "Signup request failed", e);
        }
        return null;
    }

    private void startCreateAccount() {
        BackgroundExecutor.run(() -> {
            String name = mFullName.getText().toString();
            String email = mEmail.getText().toString();
            String password = mPassword.getText().toString();

            String fallback = "There was an error creating your account.  Please try again.";
            // The token is copied once into a local, so the error callback clearing the field
            // cannot change it mid-request. It is checked again here because it may have been
            // cleared after the click.
            String turnstile = mTurnstileToken;
            if (turnstile == null || turnstile.trim().isEmpty()) {
                return BackgroundExecutor.Result.error("Please complete the CAPTCHA.");
            }

            // Request form sent to freeSignup. The "turnstile" entry carries the CAPTCHA token.
            Map<String, Object> params = new HashMap<>();
            params.put("full_name", name);
            params.put("email", email);
            params.put("password", password);
            params.put("client", "talteria_android");
            params.put("turnstile", turnstile);

            LoginResponse response = executeAuthCall(
                RetrofitFactory.getUnauthenticatedInstance()
                    .create(AuthService.class).freeSignup(params));
            if (response != null && response.isSuccess()) {
                // In merge mode the local journals are merged into the new account and the flag is
                // removed with a synchronous commit. Otherwise the previous account's local data
                // is wiped first.
                if (mIsMerge) {
                    Utils.mergeJournals(NewAccountActivity.this);
                    SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("mergeAccounts");
                    editor.commit();
                } else {
                    getApp().wipeData();
                }

                // Analytics identity is aliased to the new user id before the signup event is
                // tracked.
                getApp().aliasMixpanel(response.getUserId());
                getApp().trackMixpanelEvent("Signup");
                getApp().setShowOnboarding(true);

                // The email stored is the one typed on this screen, paired with the server
                // response.
                getApp().logInUser(email, response);

                // try to purchase pending subscription
                getApp().resumePendingPurchasesWithUserFeedback();

                return BackgroundExecutor.Result.success(Boolean.TRUE);
            }
            // A null response, or an error without a message, falls back to the generic message; a
            // parsed error body supplies its own message.
            String error = response != null && response.getErrorMessage() != null
                    ? response.getErrorMessage() : fallback;
            return BackgroundExecutor.Result.error(error);
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // mProgressDialog is null after onPause, so this guard also covers a result
                // arriving while the screen is hidden.
                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // set unlocked to true 
                getApp().setUnlocked();

                // start the initial sync activity to download latest data from server
                Intent i = new Intent(NewAccountActivity.this, InitialSyncActivity.class);
                // NEW_TASK with CLEAR_TASK makes the initial sync screen the root of a fresh task,
                // so Back cannot return to signup.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The used token is dropped and the button disabled until the reloaded widget
                // calls onToken again.
                mTurnstileToken = null;
                setSignupEnabled(false);
                if (mTurnstileController != null) {
                    mTurnstileController.reload();
                }
                Toast.makeText(NewAccountActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Connectivity is tested in the background. On failure the user sees the connect_to_sign_up
     * string.
     */
    private void startOnlineCheck() {
        BackgroundExecutor.run(() -> {
            boolean isOnline = Utils.isOnline(NewAccountActivity.this);
            if (isOnline) {
                return BackgroundExecutor.Result.success(Boolean.TRUE);
            }
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_sign_up));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // The token is required only when a widget controller exists.
                if (mTurnstileController != null) {
                    String token = mTurnstileToken;
                    if (token == null || token.trim().isEmpty()) {
                        Toast.makeText(NewAccountActivity.this,
                            "Please complete the CAPTCHA.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The wipe warning appears only when not merging and another user's email is
                // stored. Otherwise signup starts at once.
                if (!mIsMerge && isDifferentUser()) {
                    showDialog(DIALOG_NEW_USER_ID);
                } else {
                    performSignUp();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(NewAccountActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in order: deactivate, stop loading, load a blank page and detach from the
        // parent. destroy sits outside the try, so it runs even if an earlier step throws.
        if (mTurnstileController != null) {
            mTurnstileController.setActive(false);
        }
        if (mTurnstileWebView != null) {
            try {
                mTurnstileWebView.stopLoading();
                mTurnstileWebView.loadUrl("about:blank");
                if (mTurnstileWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mTurnstileWebView.getParent())
                        .removeView(mTurnstileWebView);
                }
            } catch (Throwable t) {
                // ignore
            }
            mTurnstileWebView.destroy();
            // Nulled so lifecycle methods that run later skip the destroyed view.
            mTurnstileWebView = null;
        }
        super.onDestroy();
    }

}
