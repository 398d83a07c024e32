/*
 * Lets a user sign in with an email and password. The login button first checks connectivity on a
 * background task. It then either asks the user to confirm wiping the previous account or goes
 * straight to a progress dialog and a background login request. On success the code may wipe local
 * data, records the user, resumes pending purchases and finishes with RESULT_OK; on failure it
 * shows the pro dialog or a toast. Rotation rebuilds the layout and keeps the typed text, but is
 * held back while the progress dialog shows. Every setContentView replaces the views, so
 * setUpFields must rebind the field references after each one.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.AuthService;
import com.talteria.android.webservice.LoginResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class LoginLockingActivity extends LockingActivity {

    private Button mBtnLogin;
    private EditText mEmail;
    private EditText mPassword;
    private ProgressDialog mProgressDialog;
    private String mLoginErrorMsg;
    /**
     * Orientation recorded while the progress dialog was visible; it is applied in the login error
     * callback only when mUpdateOrientation is set.
     */
    private int mNewOrientation;
    /**
     * Set when a rotation arrives during a login; setUpFields resets it to false, so any rebuilt
     * layout clears the pending request.
     */
    private boolean mUpdateOrientation;
    /**
     * mIsMerge comes from the "mergeAccounts" preference; when true, signing in as a different
     * email neither prompts nor wipes data.
     */
    private boolean mIsMerge, mIsOnline;
    private boolean mLoginSuccess;

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_NEW_USER_ID = 0;
    private static final int DIALOG_GO_PRO = 1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(com.talteria.android.R.layout.login);

        // Must run before updateLayout, which reads the current field text before swapping layouts
        // and would otherwise find mEmail null.
        setUpFields();
        // Applies the layout for the orientation the activity starts in, replacing the portrait
        // layout set above when the device is in landscape.
        updateLayout(this.getResources().getConfiguration().orientation);
    }

    /**
     * Looks up the views in whichever layout is current, reapplies the font and reattaches
     * listeners; the old references point into the discarded layout.
     */
    private void setUpFields() {
        mEmail = (EditText)findViewById(com.talteria.android.R.id.email);
        mEmail.setTypeface(getApp().getRobotoFont());

        mPassword = (EditText)findViewById(com.talteria.android.R.id.password);
        mPassword.setTypeface(getApp().getRobotoFont());

        mBtnLogin = (Button)findViewById(com.talteria.android.R.id.login_button);
        mBtnLogin.setTypeface(getApp().getRobotoFont());

        // Re-read on every rebuild, so a rotation also picks up a changed merge setting.
        SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
        mIsMerge = prefs.getBoolean("mergeAccounts", false);
        mUpdateOrientation = false;
        // Button Listeners
        ImageButton learnMore = (ImageButton)findViewById(com.talteria.android.R.id.learn_more);
        learnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), GoProLockingActivity.class);
                startActivity(myIntent);
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startOnlineCheck();
            }
        });
    }

    private boolean isDifferentUser() {
        TalteriaApplication app = getApp();
        return app.getUserEmail().length() > 0 && !mEmail.getText().toString()
                    .equals(app.getUserEmail());
    }

    /**
     * Builds the dialogs requested through showDialog; both are non-cancelable, so only their
     * buttons close them, and an unknown id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_NEW_USER_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(com.talteria.android.R.string.previous_account_will_be_wiped)
                   .setCancelable(false)
                   .setPositiveButton(com.talteria.android.R.string.continue_text, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            // Continuing only starts the login; the wipe happens in startLogin
                            // after the server accepts the credentials, so a failed login leaves
                            // the old data in place.
                            LoginLockingActivity.this.performLogin();
                       }
                   })
                   .setNegativeButton(com.talteria.android.R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });

            dialog = builder.create();
            break;

        case DIALOG_GO_PRO:
            AlertDialog.Builder builderPro = new AlertDialog.Builder(this);
            builderPro.setMessage(com.talteria.android.R.string.login_must_be_pro)
                   .setCancelable(false)
                   .setPositiveButton(com.talteria.android.R.string.not_now, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   })
                   .setNegativeButton(com.talteria.android.R.string.learn_more, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Intent myIntent = new Intent(getApplicationContext(), GoProLockingActivity.class);
                           startActivity(myIntent);
                       }
                   });

            dialog = builderPro.create();
            break;

        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /**
     * The progress dialog's visibility is what onConfigurationChanged checks to defer layout
     * rebuilds during the request.
     */
    private void performLogin() {
        mProgressDialog = ProgressDialog.show(LoginLockingActivity.this, "", 
                getString(com.talteria.android.R.string.checking_login), true);
        startLogin();
    }

    /* (non-Javadoc)
     * @see com.talteria.android.LockingActivity#getApp()
     */
    @Override
    public TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }

    /**
     * Android delivers this only for changes the activity declares it handles. While a login is in
     * progress it records the target orientation instead of rebuilding. Orientation values other
     * than landscape and portrait are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mUpdateOrientation = true;
                mNewOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                updateLayout(Configuration.ORIENTATION_LANDSCAPE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mUpdateOrientation = true;
                mNewOrientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                updateLayout(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    private void updateLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(com.talteria.android.R.layout.login_landscape);
        } else {
            setContentView(com.talteria.android.R.layout.login);
        }

        // Read before setUpFields replaces mEmail and mPassword, or the typed text would be lost.
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        setUpFields();

        mEmail.setText(email);
        mPassword.setText(password);
    }

    private void startLogin() {
        // The lambda runs in the background and returns a Result; its success or error is handed
        // to the matching callback below.
        BackgroundExecutor.run(
                () -> {
                    String email = mEmail.getText().toString();
                    String password = mPassword.getText().toString();

                    Map<String, Object> params = new HashMap<>();
                    params.put("email", email);
                    params.put("password", password);
                    params.put("client", "talteria_android");

                    AuthService authService = RetrofitFactory.getUnauthenticatedInstance()
                            .create(AuthService.class);
                    // Gives the parsed body on a successful HTTP status, the parsed error body
                    // otherwise, or null.
                    LoginResponse response = executeAuthCall(authService.login(params));
                    // An error body parsed into LoginResponse reaches here with isSuccess false
                    // and carries its own message.
                    if (response != null && response.isSuccess()) {
                        // The same check as in startOnlineCheck, repeated so data is wiped only
                        // once the server has accepted the login, and before logInUser is called.
                        if (!mIsMerge && isDifferentUser()) {
                            getApp().wipeData();
                        }

                        getApp().logInUser(email, response);
                        getApp().resumePendingPurchasesWithUserFeedback();
                        return BackgroundExecutor.Result.success(true);
                    }

                    // A null response means the request failed or returned an empty error body; a
                    // generic message is shown instead, as it is for an error without a message.
                    String message = (response != null && response.getErrorMessage() != null)
                            ? response.getErrorMessage()
                            : "There was an error logging you in.  Please try again.";
                    // This message reaches onError, where its exact text decides between the pro
                    // dialog and a toast.
                    return BackgroundExecutor.Result.error(message);
                },
                new BackgroundExecutor.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // RESULT_OK tells the launching activity that the login succeeded.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        // Applies a rotation held back during the request; setUpFields inside
                        // updateLayout clears the flag.
                        if (mUpdateOrientation) {
                            updateLayout(mNewOrientation);
                        }

                        // Only this exact wording opens the pro dialog; any other message,
                        // including the generic fallback, becomes a long toast.
                        if (message.equals("You must be a Talteria Pro subscriber.")) {
                            showDialog(DIALOG_GO_PRO);
                        } else {
                            Toast.makeText(LoginLockingActivity.this,
                                    message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * call.execute is synchronous, so this must run off the main thread, where Android rejects
     * network access. It returns null for an empty error body, for a failed response without an
     * error body and for a logged IOException or JSON parse failure; a successful response gives
     * whatever body Retrofit parsed.
     */
    private LoginResponse executeAuthCall(Call<LoginResponse> call) {
        try {
            Response<LoginResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body();
            }

            if (response.errorBody() != null) {
                String errorBody = response.errorBody().string();
                if (errorBody == null || errorBody.isEmpty()) {
                    return null;
                }

                Gson gson = new Gson();
                return gson.fromJson(errorBody, LoginResponse.class);
            }
        } catch (IOException | JsonParseException e) {
            Log.e("LoginLockingActivity", "Login request failed", e);
        }
        return null;
    }

    /**
     * Runs the connectivity check in the background, then in its callback either prompts about
     * replacing the stored account or logs in directly. If offline it shows the connect_to_login
     * text as a toast, and no progress dialog appears during the check.
     */
    private void startOnlineCheck() {
        BackgroundExecutor.run(
                () -> {
                    if (Utils.isOnline(LoginLockingActivity.this)) {
                        return BackgroundExecutor.Result.success(true);
                    }

                    return BackgroundExecutor.Result.error(
                            getString(com.talteria.android.R.string.connect_to_login));
                },
                new BackgroundExecutor.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        if (!mIsMerge && isDifferentUser()) {
                            showDialog(DIALOG_NEW_USER_ID);
                        } else {
                            performLogin();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(LoginLockingActivity.this,
                                message, Toast.LENGTH_LONG).show();
                    }
                });
    }

}
