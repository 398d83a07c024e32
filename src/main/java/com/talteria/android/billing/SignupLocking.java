/*
 * Runs the signup screen where a user either creates a new premium account or upgrades an existing
 * one, and pays for it through in-app billing. Tapping purchase shows a progress dialog and starts
 * PurchaseSubscriptionTask, which checks the form, asks the server to verify the account details,
 * and then asks BillingService for a purchase. Billing results come back through
 * TalteriaLockingPurchaseObserver. A PURCHASED state starts SignupAndLoginTask, which posts the
 * account to the server, logs the user in and opens the journal list. The mIsUpgrade flag and the
 * shared progress dialog tie these steps together.
 */
package com.talteria.android.billing;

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
import com.talteria.android.LockingActivity;
import com.talteria.android.R;
import com.talteria.android.webservice.LoginResponse;
import com.talteria.android.webservice.RestClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupLocking extends LockingActivity {
	private static final String TAG = "Signup";
	
	// Activity variables
	private EditText mFullName;
	private EditText mEmail;
	private EditText mPassword;
	private TextView mTermsAndConditions;
	private Button mUpgradeBtn;
	private Button mSignupBtn;
	private Button mPurchaseBtn;
	private TextView mTopMessage;
	/**
	 * Selects upgrade mode (existing account) or new-account mode. It is read by both background
	 * tasks and kept across recreation under the "isUpgrade" key.
	 */
	private boolean mIsUpgrade;	
	
	// Dialogs
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	// purchase variables
	private Handler mHandler;
	/**
	 * Registered in onCreate and onStart and unregistered in onStop, so that billing callbacks are
	 * tied to the visible lifecycle.
	 */
	private TalteriaLockingPurchaseObserver mTalteriaPurchaseObserver;
	private BillingService mBillingService;
	private String mPayloadContents = null;
	/**
	 * Created by handlePurchaseRequest. Whichever path ends the flow dismisses it: a validation or
	 * server error, a billing cancel or error, or the end of the login task.
	 */
	private ProgressDialog mPurchaseProgressDialog;
	/**
	 * Both fields are written on the background thread of PurchaseSubscriptionTask and read in its
	 * onPostExecute.
	 */
	private String mPurchaseErrorMsg;
	private boolean mShowNotSupportedDialog;
	
	// login variables
	private boolean mLoginSuccess;
	/**
	 * Written by SignupAndLoginTask in the background and read in its onPostExecute to choose
	 * between navigating and showing a toast.
	 */
	private String mLoginErrorMsg;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signup);
		
		// Created on the main thread, so it is bound to the UI looper that the observer is given.
		mHandler = new Handler();
        mTalteriaPurchaseObserver = new TalteriaLockingPurchaseObserver(mHandler);
        
        mBillingService = new BillingService();
        // The service needs a context before checkBillingSupported can be called.
        mBillingService.setContext(this);
    
        // Register with ResponseHandler for communication with the BillingService
        ResponseHandler.register(mTalteriaPurchaseObserver);
		
		if(!mBillingService.checkBillingSupported()) {
			// The dialog cannot be cancelled, and its OK button finishes the activity.
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
	
		// Falls back to new-account mode on first launch.
		mIsUpgrade = savedInstanceState != null ? savedInstanceState.getBoolean("isUpgrade", false) : false;
		
		mTopMessage = (TextView) findViewById(R.id.top_message);
		mFullName = (EditText) findViewById(R.id.full_name);
		mEmail = (EditText) findViewById(R.id.email);
		mEmail.setTypeface(getApp().getRobotoFont());
		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setTypeface(getApp().getRobotoFont());
		
		// terms & conditions
		mTermsAndConditions = (TextView) findViewById(R.id.terms_conditions);
		mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml turns the anchors into link spans, and LinkMovementMethod makes them
		// tappable.
		mTermsAndConditions.setText(Html.fromHtml(
			"By pressing \"Create Account\" you are <br>" + 
			" indicating that you agree to our <a href='http://app.example/m/privacy'><b>Privacy Policy</b></a><br> and" + 
			" <a href='http://app.example/m/terms'><b>Terms of Service</b></a>.")
		);
		mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

		// set up purchase button
		mPurchaseBtn = (Button) findViewById(R.id.purchase_button);
		mPurchaseBtn.setTypeface(getApp().getRobotoFont());
		mPurchaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePurchaseRequest();
			}
		});
		
		// set up upgrade button
		mUpgradeBtn = (Button) findViewById(R.id.upgrade_button);
		mUpgradeBtn.setTypeface(getApp().getRobotoFont());
		mUpgradeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to upgrade mode: hides the name field and the terms, and swaps which
				// mode button is visible.
				mIsUpgrade = true;
				mTopMessage.setText(R.string.upgrade_to_talteria_pro);
				mFullName.setVisibility(View.GONE);
				mUpgradeBtn.setVisibility(View.GONE);
				mSignupBtn.setVisibility(View.VISIBLE);
				mPurchaseBtn.setText(R.string.upgrade_account);
				mTermsAndConditions.setVisibility(View.GONE);
			}
		});
		
		// set up sign up button
		mSignupBtn = (Button) findViewById(R.id.signup_button);
		mSignupBtn.setTypeface(getApp().getRobotoFont());
		// Hidden at first because the screen opens in new-account mode, where only the upgrade
		// toggle is offered.
		mSignupBtn.setVisibility(View.GONE);
		mSignupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reverses the upgrade toggle: shows the name field and the terms again.
				mIsUpgrade = false;
				mTopMessage.setText(R.string.create_your_talteria_pro_account);
				mFullName.setVisibility(View.VISIBLE);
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
		// Uses the same key that onCreate reads back.
		outState.putBoolean("isUpgrade", mIsUpgrade);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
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
		// Releases the billing service connection when the activity is destroyed.
		mBillingService.unbind();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog;
		switch (id) {
			case DIALOG_CANNOT_CONNECT_ID:
				dialog = createDialog(R.string.cannot_connect_title,
						R.string.cannot_connect_message);
				break;
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				dialog = createDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
			// Unknown ids produce no dialog.
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	/**
	 * Builds a warning dialog that cannot be cancelled. OK closes the activity, and "learn more"
	 * opens the help URL after its locale placeholders are filled in.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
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
					}
				});
		return builder.create();
	}
	
	/**
	 * Fills in locale placeholders. For example, with a default locale of en_US, "%lang%" becomes
	 * "en" and "%region%" becomes "us". Strings without placeholders come back unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
		//replace language and region if necessary
		if(str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}

		return str;
	}
	

	private void handlePurchaseRequest() {
		// Shows an indeterminate dialog without a title. It stays up until one of the flow's end
		// paths dismisses it.
		mPurchaseProgressDialog = ProgressDialog.show(this, "", null, true);
		mLockEnabled = false;
		
		// Do our fancy "validation" before we proceed w/ the purchase
		PurchaseSubscriptionTask pst = new PurchaseSubscriptionTask();
		// Runs validation and the server check off the UI thread, because they make network calls.
		pst.execute();
  }
	
	private class TalteriaLockingPurchaseObserver extends PurchaseObserver {
        public TalteriaLockingPurchaseObserver(Handler handler) {
            super(SignupLocking.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
            	 showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // A completed purchase triggers account creation or upgrade, and the progress dialog
            // stays up until that task finishes. Other states besides CANCELED are ignored.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	SignupAndLoginTask sal = new SignupAndLoginTask();
    			sal.execute();
                Log.i(TAG,"Purchase success");
            }else if (purchaseState == Consts.PurchaseState.CANCELED){
            	Log.i(TAG,"Purchase canceled");
            	mPurchaseProgressDialog.dismiss();
            	Toast.makeText(SignupLocking.this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // On RESULT_OK the dialog stays up to wait for onPurchaseStateChange. A user cancel
            // closes it silently, and any other code also shows an error toast.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
            	mPurchaseProgressDialog.dismiss();
            }else{
            	mPurchaseProgressDialog.dismiss();
            	Toast.makeText(SignupLocking.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            } 
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
             }
        }
    }
	
	private class SignupAndLoginTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String email = mEmail.getText().toString();
			String password = mPassword.getText().toString();
			// The name field is hidden and may be empty when upgrading
			String[] names = mFullName.getText().toString().split(" ");
			String firstName = names[0];
			String lastName = names.length > 1 ? names[1] : "";

			RestClient client = new RestClient("https://app.example/api/");
			Map<String, Object> postParams = new HashMap<String, Object>();
			
			// Normal params that ALWAYS get sent
			postParams.put("client" , "talteria_android");
			postParams.put("email" ,  email);
			postParams.put("password" , password);
			
			// This is for when a user is upgrading
			if(mIsUpgrade) {
				postParams.put("upgrade", mIsUpgrade);
			} else {  // Otherwise, we're creating a new user
				postParams.put("first_name", firstName);
				postParams.put("last_name", lastName);
				postParams.put("retype_password", mPassword.getText().toString());
			}
			
			String response = client.postJSON(null, "user/gopro_and_login", postParams);
			Log.v(TAG, "String response received: " + (response != null));
			 
			// Gson returns null for a null body, so a failed request falls into the else branch
			// with the generic server error.
			LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
				
			if(loginResponse != null && loginResponse.isSuccess()) {									
				// Log the user in with the returned login response
				getApp().logInUser(email, loginResponse);
				mLoginSuccess = true;
			} else {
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
			
			// Kill the pending dialog box
			if(mPurchaseProgressDialog != null) {
				// The dialog may already have been dismissed by another path, so it is dismissed
				// only while it is still showing.
				if(mPurchaseProgressDialog.isShowing())
					mPurchaseProgressDialog.dismiss();
			}

			if(mLoginSuccess) {
				Intent i = new Intent(SignupLocking.this, JournalListActivity.class);
				// CLEAR_TOP together with finish() removes the signup screen from the back stack
				// once the journal list opens.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromLogin", true);

				// go to the journal list
				startActivity(i);
				finish();
			} else {
				Toast.makeText(SignupLocking.this, mLoginErrorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class PurchaseSubscriptionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Reset on every run so that a message from an earlier attempt does not carry over.
			mPurchaseErrorMsg = null;
			mShowNotSupportedDialog = false;
		
			RestClient client = new RestClient("https://app.example/api/");
			Map<String, String> params = new HashMap<String, String>();
			String response;
			if(mIsUpgrade) {
				// Upgrade mode needs only an email and a password, because the name field is
				// hidden.
				if(mEmail.getText().toString().length() == 0 || mPassword.getText().toString().length() == 0) {
					mPurchaseErrorMsg = "All fields are required!";
					return null;
				}

				params.put("email", mEmail.getText().toString());
				params.put("password", mPassword.getText().toString());
				// Verify the existing account
				response = client.getJSON(null, "user/verify_existing", params);
			} else {
				if(mFullName.getText().toString().length() == 0 || mEmail.getText().toString().length() == 0 ||
					mPassword.getText().toString().length() == 0) {
					mPurchaseErrorMsg = "All fields are required!";
					return null;
				}
				
				String[] names = mFullName.getText().toString().split(" ");
				// Exactly two space-separated parts are required. "Ana" gives 1 part and "Ana
				// Lopez Diaz" gives 3, so both are rejected; "Ana  Lopez" with a double space
				// splits into 3 parts and is rejected too.
				if(names.length != 2) {
					mPurchaseErrorMsg = "Please enter a first and last name.";
					return null;
				}
				
				params.put("email", mEmail.getText().toString());
				params.put("first_name", mFullName.getText().toString().split(" ")[0]);
				params.put("last_name", mFullName.getText().toString().split(" ")[1]);
				params.put("password", mPassword.getText().toString());
				params.put("retype_password", mPassword.getText().toString());
				response = client.getJSON(null, "user/verify_new", params);
			}
			
			// A null response is treated as a failure to reach the server.
			if(response == null) {
				mPurchaseErrorMsg = getString(R.string.error_communicating_with_server);
			} else {
				try {					
					JSONObject json = new JSONObject(response);
					// Look for an error 
					if(json.has("error")) {
						JSONObject error = json.getJSONObject("error");
						mPurchaseErrorMsg = error.getString("message");
					} else if(!mBillingService.requestPurchase("subscription_001", mPayloadContents)) {				
						// Purchase flow doesn't seem to be supported
						mShowNotSupportedDialog = true;
					}
				} catch(JSONException jsonE) {
					jsonE.printStackTrace();
				}				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If there's an error message to display
			if(mShowNotSupportedDialog) {							
				mPurchaseProgressDialog.dismiss();
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			} else if(mPurchaseErrorMsg != null) {
				mPurchaseProgressDialog.dismiss();
				Toast.makeText(SignupLocking.this, mPurchaseErrorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
