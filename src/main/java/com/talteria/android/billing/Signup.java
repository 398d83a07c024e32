/*
 * Collects account details and signs the user up for, or upgrades them to, a paid subscription
 * bought through Google Play in-app billing. A purchase button click shows a progress dialog and
 * runs PurchaseSubscriptionTask, which checks the fields, verifies the credentials with the web
 * service and asks BillingService to buy the subscription. TalteriaPurchaseObserver then gets the
 * billing callbacks, and on a PURCHASED state it runs SignupAndLoginTask, which posts the signup
 * or upgrade, logs the user in and opens the journal list. mIsUpgrade picks which fields are
 * checked and sent in both tasks, and each task writes its outcome to fields that its
 * onPostExecute reads on the UI thread.
 */
package com.talteria.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talteria.android.JournalListActivity;
import com.talteria.android.TalteriaApplication;
import com.talteria.android.R;
import com.talteria.android.webservice.LoginResponse;
import com.talteria.android.webservice.RestClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends Activity {

	private static final String TAG = "Signup";
	
	/**
	 * Dialog ids passed to showDialog and mapped to dialogs in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	private EditText mFullName;
	private TextView mFullNameLabel;
	private EditText mEmail;
	private EditText mPassword;
	private TextView mTopMessage;
	private TextView mTermsAndConditions;
	private Button mPurchaseBtn;
	private Button mUpgradeBtn;
	private Button mSignupBtn;
	private TalteriaPurchaseObserver mTalteriaPurchaseObserver;
	private Handler mHandler;
	private BillingService mBillingService;
	private String mPayloadContents = null;
	
	/**
	 * Stays up from the purchase click until the flow ends: a validation or server error, billing
	 * not supported, a cancel, a failed purchase response, or the end of SignupAndLoginTask. After
	 * RESULT_OK it waits for the purchase state change.
	 */
	private ProgressDialog mPurchaseProgressDialog;
	/**
	 * Written in doInBackground and read in onPostExecute of the two tasks, so they carry each
	 * attempt's result back to the UI thread.
	 */
	private String mPurchaseErrorMsg;
	private String mLoginErrorMsg;
	private boolean mShowNotSupportedDialog;
	/**
	 * True when an existing account is upgraded (no full name needed), false for a new account;
	 * kept across recreation under the "isUpgrade" key.
	 */
	private boolean mIsUpgrade;
	private boolean mLoginSuccess;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		mHandler = new Handler();
		mTalteriaPurchaseObserver = new TalteriaPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		// The service gets its context before the support check; if the check fails, the
		// cannot-connect dialog appears and both of its buttons close the activity.
		mBillingService.setContext(this);
		
		// Register observer so the app can handle responses from Google Play.
		ResponseHandler.register(mTalteriaPurchaseObserver);
		
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		
		// Defaults to new-account mode on a fresh start.
		mIsUpgrade = savedInstanceState != null ? savedInstanceState.getBoolean("isUpgrade", false) : false;
		
		mTopMessage = (TextView)findViewById(R.id.top_message);
		mFullName = (EditText)findViewById(R.id.full_name);
		mFullNameLabel = (TextView)findViewById(R.id.full_name_label);
		mEmail = (EditText)findViewById(R.id.email);
		mPassword = (EditText)findViewById(R.id.password);
		
		mTermsAndConditions = (TextView)findViewById(R.id.terms_conditions);
		mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
		// The anchors become tappable only because of the LinkMovementMethod set on this view.
		mTermsAndConditions.setText(Html.fromHtml("By pressing \"Create Account\" you are <br> " +
				"indicating that you agree to our <a href='http://journal.example/m/privacy'><b>Privacy Policy</b></a><br>" +
				" and <a href='http://journal.example/m/terms'><b>Terms of Service</b></a>."));
		mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
		
		mPurchaseBtn = (Button)findViewById(R.id.purchase_button);
		mPurchaseBtn.setTypeface(getApp().getRobotoFont());
		mPurchaseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handlePurchaseRequest();
			}
		});
		
		mUpgradeBtn = (Button)findViewById(R.id.upgrade_button);
		mUpgradeBtn.setTypeface(getApp().getRobotoFont());
		mUpgradeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Upgrade mode hides the name field and label, since an existing account is
				// identified by email and password alone, and shows the signup button so the user
				// can switch back.
				mIsUpgrade = true;
				mTopMessage.setText(R.string.upgrade_to_talteria_pro);
				mFullName.setVisibility(View.GONE);
				mFullNameLabel.setVisibility(View.GONE);
				mUpgradeBtn.setVisibility(View.GONE);
				mSignupBtn.setVisibility(View.VISIBLE);
				
				mPurchaseBtn.setText(R.string.upgrade_account);
				mTermsAndConditions.setVisibility(View.GONE);
			}
		});
		
		mSignupBtn = (Button)findViewById(R.id.signup_button);
		mSignupBtn.setTypeface(getApp().getRobotoFont());
		mSignupBtn.setVisibility(View.GONE);
		mSignupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Undoes the upgrade-mode changes: the name field, terms text and create-account
				// label return.
				mIsUpgrade = false;
				mTopMessage.setText(R.string.create_your_talteria_pro_account);
				mFullName.setVisibility(View.VISIBLE);
				mFullNameLabel.setVisibility(View.VISIBLE);
				mSignupBtn.setVisibility(View.GONE);
				mUpgradeBtn.setVisibility(View.VISIBLE);
				
				mPurchaseBtn.setText(R.string.create_account);
				mTermsAndConditions.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key must match the one read in onCreate.
		outState.putBoolean("isUpgrade", mIsUpgrade);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStop unregisters the observer, so each return to the foreground registers it again.
		ResponseHandler.register(mTalteriaPurchaseObserver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mTalteriaPurchaseObserver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing service connection set up in onCreate.
		mBillingService.unbind();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			return createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			return createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		default:
			// Ids other than the two dialog constants give no dialog.
			return null;
		}
	}

	private Dialog createDialog(int titleId, int messageId) {
		// Fills the locale placeholders in the help URL resource before it is parsed for the
		// learn-more button.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick OK, which closes the activity, or learn more,
		// which opens the help page in a viewer and then closes it.
		dialogBuilder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				startActivity(intent);
				finish();
			}
		});
		
		return dialogBuilder.create();
	}
	
	/**
	 * Replaces the language and/or country of the device into the given string.
	 * The pattern "%lang%" will be replaced by the device's language code and 
	 * the pattern "%region%" will be replaced with the device's country code.
	 *
	 * @param str the string to replace the language/country within
	 * @return a string containing the local language and region codes
	 */
	private String replaceLanguageAndRegion(String str) {
		// With a default locale of en_US, "/%lang%/%region%/" becomes "/en/us/"; a string with
		// neither pattern is returned unchanged.
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	/**
	 * Called when the activity receive a click event from the purchase button
	 */
	private void handlePurchaseRequest(){
		// Indeterminate dialog with an empty title, kept until one of the outcomes listed on the
		// field dismisses it.
		mPurchaseProgressDialog = ProgressDialog.show(this, "", null, true);
		new PurchaseSubscriptionTask().execute();
	}
	
	private TalteriaApplication getApp() {
		return (TalteriaApplication)getApplication();
	}
	
	/**
	 * This is an AsyncTask that will sign up a new user, then login that user.
	 */
	private class SignupAndLoginTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String email = mEmail.getText().toString();
			String password = mPassword.getText().toString();
			// The full name field is hidden (and usually empty) when upgrading
			String[] names = mFullName.getText().toString().split(" ");
			String firstName = names.length > 0 ? names[0] : "";
			String lastName = names.length > 1 ? names[1] : "";
			
			RestClient restClient = new RestClient("https://journal.example/api/");
			Map<String, Object> params_map = new HashMap<String, Object>();
			params_map.put("client", "talteria_android");
			params_map.put("email", email);
			params_map.put("password", password);
			// An upgrade sends only the flag with the credentials; a new account sends the names
			// and the password a second time as the retyped password.
			if (mIsUpgrade) {
				params_map.put("upgrade", "true");
			} else {				
				params_map.put("first_name", firstName);
				params_map.put("last_name", lastName);
				params_map.put("retype_password", mPassword.getText().toString());
			}
			String response = restClient.postJSON(null, "user/gopro_and_login", params_map);
			Log.v(TAG, "String response: " + response);
			
			// Parse the response
			Gson gson = new Gson();
			// Gson returns null for a null or empty response, which the check below treats as a
			// server communication error.
			LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
			if (loginResponse != null && loginResponse.isSuccess()) {
				// Log the user in.
				getApp().logInUser(email, loginResponse);
				// Hands the email and server response to the application object before the success
				// flag is set for onPostExecute.
				mLoginSuccess = true;
			} else {
				// Store the error message
				mLoginSuccess = false;
				mLoginErrorMsg = loginResponse != null
						? loginResponse.getErrorMessage()
						: getString(R.string.error_communicating_with_server);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Hide the progress dialog
			if (mPurchaseProgressDialog != null && mPurchaseProgressDialog.isShowing()) {
				mPurchaseProgressDialog.dismiss();
			}
			
			// If the login was successful, show the journal list activity.
			if (mLoginSuccess) {
				Intent i = new Intent(Signup.this, JournalListActivity.class);
				// Clears any activities above the journal list, marks the launch as coming from
				// login, and finishes this screen so Back does not return to it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromLogin", true);
				Signup.this.startActivity(i);
				Signup.this.finish();
			} else {
				Toast.makeText(Signup.this, mLoginErrorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * This is an AsyncTask that will attempt to verify the credentials and then request a purchase
	 */
	private class PurchaseSubscriptionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Reset on each run because the fields keep values from the previous attempt.
			mPurchaseErrorMsg = null;
			mShowNotSupportedDialog = false;
			RestClient restClient = new RestClient("https://journal.example/api/");
			Map<String, String> params = new HashMap<String, String>();
			String response;
			if (mIsUpgrade) {
				// Returning early with a message skips the server call; onPostExecute then
				// dismisses the progress dialog and shows the message.
				if (mEmail.getText().toString().length() == 0
						|| mPassword.getText().toString().length() == 0) {
					mPurchaseErrorMsg = "All fields are required!";
					return null;
				}
				
				params.put("email", mEmail.getText().toString());
				params.put("password", mPassword.getText().toString());
				
				// Perform a request to verify the existing user's credentials
				response = restClient.getJSON(null, "user/verify_existing", params);
			} else {				
				if (mFullName.getText().toString().length() == 0
						|| mEmail.getText().toString().length() == 0
						|| mPassword.getText().toString().length() == 0) {
					mPurchaseErrorMsg = "All fields are required!";
					return null;
				}
				
				String[] names = mFullName.getText().toString().split(" ");
				// Needs exactly one single space: "Ana Lopez" passes, "Ana" or "Ana Maria Lopez"
				// fails, and "Ana  Lopez" with two spaces splits into three parts and fails.
				if (names.length != 2) {
					mPurchaseErrorMsg = "Please enter a first and last name.";
					return null;
				}
				
				params.put("email", mEmail.getText().toString());
				params.put("first_name", mFullName.getText().toString().split(" ")[0]);
				params.put("last_name", mFullName.getText().toString().split(" ")[1]);
				params.put("password", mPassword.getText().toString());
				params.put("retype_password", mPassword.getText().toString());
				
				// Perform a request to verify that the user's credentials are correct
				response = restClient.getJSON(null, "user/verify_new", params);
			}
			
			// If the request failed, show an error toast. Otherwise, make the purchase request.
			if (response == null) {
				mPurchaseErrorMsg = getString(R.string.error_communicating_with_server);
			} else {
				try {
					JSONObject jResponse = new JSONObject(response);
					// The server reports a rejection as an "error" object whose "message" is shown
					// to the user.
					if (jResponse.has("error")) {
						// If the server reported an error, display its message in a toast.
						JSONObject error = jResponse.getJSONObject("error");
						mPurchaseErrorMsg = error.getString("message");
					} else {
						// Otherwise, make the purchase
						if (!mBillingService.requestPurchase("subscription_001", mPayloadContents)) {
							mShowNotSupportedDialog = true;
						}
					}
				} catch (JSONException e) {
					// Neither the error message nor the dialog flag is set here, so onPostExecute
					// takes no action.
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The not-supported dialog takes precedence over an error message; when neither is set
			// the purchase is in progress and the dialog stays up.
			if (mShowNotSupportedDialog) {
				mPurchaseProgressDialog.dismiss();
				Signup.this.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			} else if (mPurchaseErrorMsg != null) {
				mPurchaseProgressDialog.dismiss();
				Toast.makeText(Signup.this, mPurchaseErrorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class TalteriaPurchaseObserver extends PurchaseObserver {
        public TalteriaPurchaseObserver(Handler handler) {
            super(Signup.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // Shows the not-supported dialog, whose buttons close the activity.
            if (!supported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only PURCHASED and CANCELED are handled; any other state is ignored and the progress
            // dialog stays up.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	// The account is created or upgraded only after Google Play confirms the purchase,
            	// using the field values at that time.
            	new SignupAndLoginTask().execute();
                Log.i(TAG, "Purchase success");
            } else if (purchaseState == Consts.PurchaseState.CANCELED) {
            	Log.i(TAG, "Purchase canceled");
                mPurchaseProgressDialog.dismiss();
            	Toast.makeText(Signup.this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // RESULT_OK leaves the dialog up for the state change; a user cancel dismisses it
            // silently; every other code dismisses it and shows a purchase error.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Nothing to do; the purchase state change callback follows
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            	mPurchaseProgressDialog.dismiss();
            } else {
    			mPurchaseProgressDialog.dismiss();
            	Toast.makeText(Signup.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // A restore response is not acted on, whatever its code.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }
        }
    }
}
