/*
 * Keeps the app's process-wide session state in one Application instance, reachable through
 * getApp. onCreate runs one-time upgrade steps that compare the stored and installed version
 * names. It then loads account, lock, sync, polling and navigation state from the "TalteriaPrefs"
 * preferences into fields, updates the weekly rating-prompt counters, restores the inline image
 * map and starts Mixpanel. Most setters write their key through one shared editor and commit, so
 * the matching getter can read the field instead of the file. logInUser, logOutUser,
 * handleUnauthorizedResponse and wipeData group those setters, and logging out also cancels
 * WorkManager jobs tagged "polling" and "sync".
 */
package com.talteria.android;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.talteria.android.billingclient.BillingClientManager;
import com.talteria.android.billingclient.BillingUpgradeCoordinator;
import com.talteria.android.webservice.LoginResponse;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Configuration.Provider lets WorkManager.getInstance(this), used by logOutUser and
 * stopPolling, take its configuration from getWorkManagerConfiguration.
 */
public class TalteriaApplication extends Application implements Configuration.Provider {
	private static final String TAG = "TalteriaApplication";
	private static final String PREF_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_OAUTH_TOKEN_SECRET = "oauth_token_secret";
	// Session variables
	private String mUserEmail;
	/**
	 * Full name saved under "userName" as first and last name joined by one space;
	 * getUserFirstName splits it back apart.
	 */
	private String mUserName;
	private boolean mUserPro;
	/**
	 * Renewal time in epoch milliseconds under "renewalDate", or -1 when it was never set, which
	 * isProExpired treats as not expired.
	 */
	private long mProRenewalDate;
	private boolean mLoggedIn;
	/**
	 * True while the app should stay behind the passcode screen; onCreate forces it to true
	 * whenever a passcode is stored.
	 */
	private boolean mLocked;
	private boolean mPasscodeSet;
	private String mLastActivity;
	private int mLastTab;
	private long mLastEntryId;
	private long mLastJournalId;
	private long mLastPhotoId;
	private String mReferrer;
	/**
	 * Epoch milliseconds of the last sync, or 0 before any sync; onCreate uses 0 to skip
	 * refetching, and the rating check compares it with the week start.
	 */
	private long mLastSyncTime;
	private boolean mIsSyncing;
	private boolean mShowSyncDialog;
	private boolean mShouldSync;
	private boolean mAutoSyncEnabled;
	/**
	 * Persisted as "shouldPoll"; while it is true, getShouldSync reports false, so no new sync is
	 * started during polling.
	 */
	private boolean mShouldPoll;
	/**
	 * Progress counters for polled blocks; getPollingPercentage divides the retrieved count by
	 * this total.
	 */
	private long mTotalPollBlocks;
	private long mPollBlocksRetrieved;
	/**
	 * Server request id passed to PollingWorker; while it is empty, startPolling does nothing.
	 */
	private String mPollSyncRequestId;
	/**
	 * Version name stored under "version"; its default "0" marks a fresh install and drives the
	 * first-run and upgrade checks in onCreate.
	 */
	private String mAppVersion;
	/**
	 * Remote account id read from "remoteUserId", or -1 when absent; the email is kept separately
	 * under the key "userId".
	 */
	private long mUserId;
	private String mAccessToken;
	private String mTokenSecret;
	private String mClientSecret;
	private String mClientKey;
	private boolean mFromLgLink;
	private boolean mShowRatingOption;
	private String mEntryOrder;
	private String mRegistrationId;
	private String mAppUuid;
	/**
	 * Raised by onCreate when upgrading from before 3.1 (reminders) or 3.2 (tags), and cleared
	 * through clearFetchReminders and clearFetchTags.
	 */
	private boolean mFetchReminders;
	private boolean mFetchTags;
	private boolean mScrollToEntriesTop = false;
	private boolean mShowOnboarding;
	private boolean mShowReminderSetup;
	/**
	 * One-shot flag that lockAutoLockingJournals consumes; it lives only in memory.
	 */
	private boolean mAfterJournalUnlock = false;
	/**
	 * Guards handleUnauthorizedResponse: among concurrent callers, only the one that flips it from
	 * false to true logs out. logInUser resets it.
	 */
	private final AtomicBoolean mUnauthorizedLogoutInProgress = new AtomicBoolean(false);
	private Typeface mRobotoFont;
	/**
	 * settings and editor are created in onCreate before any setter runs. Every setter goes
	 * through this one editor, so a put without a commit stays pending until some other method
	 * commits through it.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Editor for the separate "inlineImageMap" preferences file, created in loadInlineImageMap;
	 * the add and clear methods depend on onCreate having run first.
	 */
	SharedPreferences.Editor mInlineImageMapEditor;
	/**
	 * Static map from local to remote image paths, kept in memory and mirrored to the
	 * "inlineImageMap" file. As a BiMap it can be looked up from either side, and each value
	 * belongs to exactly one key.
	 */
	private static final BiMap<String, String> mInlineImageMap = HashBiMap.create();
	/**
	 * Set at the start of onCreate and returned by getApp; it is null until the application object
	 * has been created.
	 */
	private static TalteriaApplication app;

	private MixpanelAPI mMixpanel;

	private BillingClientManager billingClientManager;

	private BillingUpgradeCoordinator billingUpgradeCoordinator;


	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so any code reached from the rest of onCreate can already call getApp.
		app = this;
		billingClientManager = new BillingClientManager(this);
		billingUpgradeCoordinator = new BillingUpgradeCoordinator(this);
		// The editor must exist before the upgrade steps, because logOutUser and setAppVersion
		// below write through it.
		settings = getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
		editor = settings.edit();
		// A stored version of "0", the default, marks the first launch. The same value is read if
		// an earlier launch failed to get the package version.
		boolean firstRun;
		//this is a hack to check whether this is the first launch
		if (settings.getString("version", "0").equals("0")){
			firstRun = true;
		} else {
			firstRun = false;
		}
		String newAppVersion;
		try {
			// If the package lookup fails, the version becomes "0". setAppVersion then stores "0",
			// so the next launch counts as a first run.
			newAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			newAppVersion = "0";
		}
		// mAppVersion holds the previously stored version until setAppVersion replaces it below,
		// so every comparison in between is old version against new version.
		mAppVersion = settings.getString("version", "0");
		// Version 2.x app-specific updates
		if (!mAppVersion.equals(newAppVersion) && !mAppVersion.equals("0") && (Double.valueOf(mAppVersion.split("\\.")[0]) < 2)) {
			// Runs only on an upgrade, meaning a stored version that is set and differs, from a
			// major version below 2. For example, "1.9" gives major 1.0; that same upgrade also
			// enters the 3.x block next, after the photos have been moved.
			updatePhotosForVersion2();
		}
		// Version 3.x app-specific updates
		if (!mAppVersion.equals(newAppVersion) && !mAppVersion.equals("0") && (Double.valueOf(mAppVersion.split("\\.")[0]) < 3)) {
			// if user is on older version of the app and was local, set merge flag to true
			if (settings.getString("userId", "").equals("local") && getLastSyncTime() == 0) {
				// when user signs up or logs in, merge because they were local with data but never synced before, so
				// merge is allowed but not required
				SharedPreferences currentSettings = this.getSharedPreferences("TalteriaPrefs", MODE_PRIVATE);
				SharedPreferences.Editor newEditor = currentSettings.edit();
				// Written through a separate editor and committed at once, independent of the
				// shared editor.
				newEditor.putBoolean("mergeAccounts", true);
				newEditor.commit();
			}
			// Photos are marked before logOutUser commits the logged-out state. The login fields
			// are loaded from preferences further down, so they already see that state.
			ensurePhotosAreUploadedForVersion3();
			logOutUser();
		}
		mFetchReminders = settings.getBoolean("fetchReminders", false);
		// if upgrading from 3.0 or earlier, set fetchReminders to true regardless to fetch reminders
		if (!mAppVersion.equals("0")) {
			// Rebuilds major.minor as a number. For example, "3.0.4" gives "3.0", which is 3.0 and
			// below 3.1, so reminders are refetched; the tags block below repeats this with 3.2.
			String majorMinor = "";
			Double minorVer;
			majorMinor += (int)Double.parseDouble(mAppVersion.split("\\.")[0]);
			majorMinor += ".";
			majorMinor += (int)Double.parseDouble(mAppVersion.split("\\.")[1]);
			minorVer = Double.parseDouble(majorMinor);
			if (!mAppVersion.equals(newAppVersion) && minorVer < 3.1) {
				mFetchReminders = true;
			}
		}
		mFetchTags = settings.getBoolean("fetchTags", false);
		// if upgrading from 3.1 or earlier, set fetchTags to true regardless to fetch tags
		if (!mAppVersion.equals("0")) {
			String majorMinor = "";
			Double minorVer;
			majorMinor += (int)Double.parseDouble(mAppVersion.split("\\.")[0]);
			majorMinor += ".";
			majorMinor += (int)Double.parseDouble(mAppVersion.split("\\.")[1]);
			minorVer = Double.parseDouble(majorMinor);
			if (!mAppVersion.equals(newAppVersion) && minorVer < 3.2) {
				mFetchTags = true;
			}
		}
		// get registration id and app uuid if they exist
		mRegistrationId = settings.getString("gmc_registration_id", "");
		if (mRegistrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
		}
		// if app version changed, clear the stored registration id
		if (!mAppVersion.equals(newAppVersion)) {
			// Any version change clears the registration id, so it has to be stored again. This
			// includes the first install, where the stored value is "0".
			Log.i(TAG, "App version changed.");
			editor.putString("gmc_registration_id", "");
			editor.commit();
			mRegistrationId = "";
		}
		// set app uuid
		mAppUuid = settings.getString("app_uuid", "");
		// The uuid is created once and kept across upgrades; clearGcmData empties it and
		// ensureAppUuid creates a new one.
		if (mAppUuid.isEmpty()) {
			mAppUuid = UUID.randomUUID().toString();
			editor.putString("app_uuid", mAppUuid);
			editor.commit();
		}
		// Stores the installed version only after all of the old-versus-new checks above have run.
		setAppVersion(newAppVersion);
		// load data
		String code = settings.getString("passcode", "");
		// A stored passcode locks the app on every start; without one, the saved "appLocked" flag
		// decides. clearPasscode stores an empty string, which counts as no passcode here.
		if (code != null && code.length() > 0) {
			mPasscodeSet = true;
			mLocked = true;
		} else {
			mPasscodeSet = false;
			mLocked = settings.getBoolean("appLocked", false);
		}
		mUserId = settings.getLong("remoteUserId", -1);
		mUserEmail = settings.getString("userId", "");
		mUserName = settings.getString("userName", "");
		mUserPro = settings.getBoolean("userPro", false);
		mProRenewalDate = settings.getLong("renewalDate", -1);
		mLoggedIn = settings.getBoolean("loggedIn", false);
		mAccessToken = settings.getString(PREF_OAUTH_TOKEN, "");
		mTokenSecret = settings.getString(PREF_OAUTH_TOKEN_SECRET, "");
		mClientSecret = settings.getString("clientSecret", "");
		mClientKey = settings.getString("clientKey", "");
		// Pending purchases are resumed only for a logged-in session, using the login state loaded
		// just above.
		if (billingUpgradeCoordinator != null && mLoggedIn) {
			billingUpgradeCoordinator.processPendingPurchases();
		}
		mLastActivity = settings.getString("lastActivity", null);
		mLastTab = settings.getInt("lastTab", 0);
		mLastEntryId = settings.getLong("lastEntryId", -1);
		mLastJournalId = settings.getLong("lastJournalId", -1);
		mLastPhotoId = settings.getLong("lastPhotoId", -1);

		// Loaded once here and shared through getRobotoFont.
		mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		mLastSyncTime = settings.getLong("lastSyncTime", 0);
		Log.d(TAG, "loaded lastSyncTime(ms)=" + mLastSyncTime + " (s)=" + (mLastSyncTime/1000));
		// nothing to fetch again if there has been no sync yet
		if (mLastSyncTime == 0) {
			// With no sync done yet there is nothing to refetch, so both flags are dropped; the
			// next three lines commit the result.
			mFetchReminders = false;
			mFetchTags = false;
		}
		editor.putBoolean("fetchReminders", mFetchReminders);
		editor.putBoolean("fetchTags", mFetchTags);
		editor.commit();
		// The value is read back from preferences, but setIsSyncing and clearIsSyncing change only
		// the field.
		mIsSyncing = settings.getBoolean("isSyncing", false);
		mEntryOrder = settings.getString("entryOrder", "modified");
		mShowSyncDialog = settings.getBoolean("showSyncDialog", true);
		mShouldSync = settings.getBoolean("shouldSync", true);
		mAutoSyncEnabled = settings.getBoolean("autoSyncEnabled", true);
		mShouldPoll = settings.getBoolean("shouldPoll", false);
		mTotalPollBlocks = settings.getLong("totalPollBlocks", 0);
		mPollBlocksRetrieved = settings.getLong("pollBlocksRetrieved", 0);
		mPollSyncRequestId = settings.getString("pollSyncRequestId", "");
		mFromLgLink = settings.getBoolean("fromLgLink", false);
		mShowOnboarding = settings.getBoolean("showOnboarding", false);
		mShowReminderSetup = settings.getBoolean("showRemindersSetup", true);
		// check for prompt for rating the app
		mShowRatingOption = false;
		// Once "dontshowagain" is set, none of the rating logic runs. Otherwise a first-launch
		// time and a week start are created on first use, and launches are counted per week.
		if (!settings.getBoolean("dontshowagain", false)) {
			Long date_firstLaunch = settings.getLong("date_firstlaunch", 0);
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}
			Long date_weekStart = settings.getLong("date_weekStart", 0);
			if (date_weekStart == 0) {
				date_weekStart = System.currentTimeMillis();
				editor.putLong("date_weekStart", date_weekStart);
			}
			Long launch_count;
			// Once a week has passed since the week start, the window restarts with a count of 0;
			// otherwise this launch is added to the stored count.
			if (System.currentTimeMillis() > (date_weekStart + DateUtils.WEEK_IN_MILLIS)) {
				// new week starting; reset launch count
				date_weekStart = System.currentTimeMillis();
				editor.putLong("date_weekStart", date_weekStart);
				launch_count = Long.valueOf(0);
				editor.putLong("launch_count", launch_count);
			} else {
				launch_count = settings.getLong("launch_count", 0) + 1;
				editor.putLong("launch_count", launch_count);
			}
			//check conditions for setting mShowRatingOption to true
			//if first launch was atleast a week ago
			if (System.currentTimeMillis() >= (date_firstLaunch + DateUtils.WEEK_IN_MILLIS)) {
				//if number of launches more than 2 (for that week) and last sync occurred during this week
				if (launch_count > 2 && mLastSyncTime >= date_weekStart) {
					// Example: first launch ten days ago, week started three days ago, and a
					// stored count of 2 that becomes 3; a sync after the week start then shows the
					// option. The date and count puts above are committed only when a later step
					// commits through editor.
					mShowRatingOption = true;
				}
			}
		}
		// Must run before any inline image lookup, because it creates mInlineImageMapEditor.
		loadInlineImageMap();
		// Initialize the library with your
		// Mixpanel project token, MIXPANEL_TOKEN, and a reference
		// to your application context.
		mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		// Needs mUserId, loaded above, and mMixpanel, created on the previous line.
		identifyMixpanel();
		// track first run if applicable
		if (firstRun) {
			// Tracked after identify, so a returning user's id is already set. On a first run with
			// no stored remoteUserId, identify is skipped.
			trackMixpanelEvent("First Launch");
		}
		if (isUserPro()) {
			// An expired pro session is logged out and sent to LoginActivity. The new-task flag is
			// needed because the start comes from the application context, and the clear flags
			// drop any existing task.
			if (isProExpired()) {
				logOutUser();
				clearIsSyncing();
				Intent loginIntent = new Intent(TalteriaApplication.this, com.talteria.android.LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				loginIntent.putExtra("toast_message", getString(R.string.unauthorized_logout));
				startActivity(loginIntent);
			}
		}

		// Resumes polling that was active when the process ended; startPolling does nothing
		// without a stored request id.
		if (mShouldPoll) {
			startPolling();
		}
	}

	/**
	 * Returns the instance set in onCreate; callers that run before that see null.
	 */
	public static TalteriaApplication getApp() {
		return app;
	}

	@Override
	public Configuration getWorkManagerConfiguration() {
		// Default WorkManager configuration with no custom settings.
		return new Configuration.Builder().build();
	}

	/**
	 * Builds one property object: user_type, email and id first, then every key of properties
	 * copied on top, so a caller key with the same name replaces the base value. A JSONException
	 * is printed and the event is not tracked.
	 */
	public void trackMixpanelEvent(String eventName, JSONObject properties) {
		try{
			JSONObject props = new JSONObject();
			String userType = "free";
			if (isUserPro()) {
				userType = "pro";
			}
			props.put("user_type", userType);
			props.put("email", getUserEmail());
			props.put("id", getRemoteUserId());
			if (properties != null) {
				for (Iterator<String> k = properties.keys(); k.hasNext();) {
					String key = k.next();
					props.put(key, properties.get(key));
				}
			}
			mMixpanel.track(eventName, props);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void trackMixpanelEvent(String eventName) {
		trackMixpanelEvent(eventName, null);
	}

	/**
	 * Aliases the numeric id as a string and flushes at once, so the alias is sent before later
	 * events.
	 */
	public void aliasMixpanel(long userId) {
		mMixpanel.alias(Long.toString(userId), null);
		flushMixpanelEvents();
	}

	/**
	 * Does nothing while no remote user id is loaded, that is, while it is -1.
	 */
	public void identifyMixpanel() {
		if (mUserId != -1) {
			mMixpanel.identify(Long.toString(mUserId));
			flushMixpanelEvents();
		}
	}

	public void flushMixpanelEvents() {
		mMixpanel.flush();
	}

	public boolean isAppSyncing() {
		return mIsSyncing;
	}
	public void setIsSyncing() {
		mIsSyncing = true;
	}
	public void clearIsSyncing() {
		mIsSyncing = false;
	}

	/**
	 * Copies every entry of the "inlineImageMap" file into the static map. forcePut is used
	 * because two stored keys may share a value; the later key in iteration order wins in memory,
	 * while both stay in the file.
	 */
	private void loadInlineImageMap() {
		SharedPreferences inlineImageMapPrefs = getSharedPreferences("inlineImageMap", MODE_PRIVATE);
		mInlineImageMapEditor = inlineImageMapPrefs.edit();
		Set<String> localImagePaths = inlineImageMapPrefs.getAll().keySet();
		for (String localImagePath: localImagePaths) {
			mInlineImageMap.forcePut(localImagePath, inlineImageMapPrefs.getString(localImagePath, localImagePath));
		}
	}

	/**
	 * Updates memory and file together and commits at once. forcePut first drops from memory any
	 * other key already mapped to remoteImagePath; the file keeps that key.
	 */
	public void addToInlineImageMap(String localImagePath, String remoteImagePath) {
		mInlineImageMap.forcePut(localImagePath, remoteImagePath);
		mInlineImageMapEditor.putString(localImagePath, remoteImagePath);
		mInlineImageMapEditor.commit();
	}

	public BillingClientManager getBillingClientManager() {
		return billingClientManager;
	}

	public BillingUpgradeCoordinator getBillingUpgradeCoordinator() {
		return billingUpgradeCoordinator;
	}

	/**
	 * An unknown path is registered as mapping to itself and persisted, so the argument itself
	 * comes back. For example, "a.jpg" returns "a.jpg" until another mapping replaces it.
	 */
	public String getImagePathFromInlineImageMap(String pathOrUri) {
		if (!mInlineImageMap.containsKey(pathOrUri)) {
			addToInlineImageMap(pathOrUri, pathOrUri);
		}
		return mInlineImageMap.get(pathOrUri);
	}

	/**
	 * Looks the argument up on the value side and returns the key mapped to it, or null when no
	 * key maps to it.
	 */
	public String getRemoteImagePathFromInlineImageMap(String localImagePath) {
		return mInlineImageMap.inverse().get(localImagePath);
	}

	/**
	 * Empties both the static map and its file.
	 */
	public void clearInlineImageMap() {
		mInlineImageMap.clear();
		mInlineImageMapEditor.clear();
		mInlineImageMapEditor.commit();
	}

	public void setAppVersion(String appVersion) {
		editor.putString("version", appVersion);
		editor.commit();
		mAppVersion = appVersion;
	}
	public String getAppVersion() {
		return mAppVersion;
	}

	/**
	 * Copies each photo's small and large files into Utils.getImagePath under their bare file
	 * names and stores those names in place of the old paths. Afterwards it deletes the top-level
	 * entries of the files directory.
	 */
	private void updatePhotosForVersion2() {
		// copy photos into the image path and store their file names in the photos table
		TalteriaDbAdapter mDb = TalteriaDbAdapter.getInstance(getApplicationContext());
		mDb.open();
		Cursor photosCursor = mDb.fetchAllPhotos();
		if (photosCursor.moveToFirst()) {
			// Use the cursor to step through the returned records
			while (!photosCursor.isAfterLast()) {
				long photoId = photosCursor.getLong(photosCursor.getColumnIndexOrThrow("_id"));
				// Copy files to the image path
				String oldSmallPath = photosCursor.getString(photosCursor.getColumnIndexOrThrow("smallUrl"));
				String oldLargePath = photosCursor.getString(photosCursor.getColumnIndexOrThrow("largeUrl"));
				// for thumbnails
				String newSmallThumbPath = oldSmallPath.substring(oldSmallPath.lastIndexOf('/') + 1);
				Utils.copyFile(oldSmallPath, Utils.getImagePath(getApplicationContext()) + "/" + newSmallThumbPath);
				// for full size photos
				String newLargePath = oldLargePath.substring(oldLargePath.lastIndexOf('/') + 1);
				Utils.copyFile(oldLargePath, Utils.getImagePath(getApplicationContext()) + "/" + newLargePath);

				// After this step the rows hold only file names.
				mDb.updatePhotoSmallUrl(photoId, newSmallThumbPath);
				mDb.updatePhotoLargeUrl(photoId, newLargePath);
				photosCursor.moveToNext();
			}
		}
		photosCursor.close();
		mDb.close();
		// delete all file in data folder
		File[] files = getFilesDir().listFiles();
		// File.delete removes plain files and empty directories; non-empty directories stay.
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Marks every photo whose created time is not after getLastSyncTime() through
	 * markPhotoUploadIncomplete.
	 */
	private void ensurePhotosAreUploadedForVersion3() {
		TalteriaDbAdapter mDb = TalteriaDbAdapter.getInstance(getApplicationContext());
		mDb.open();
		Cursor photosCursor = mDb.fetchAllPhotos();
		if (photosCursor.moveToFirst()) {
			// Use the cursor to step through the returned records
			while (!photosCursor.isAfterLast()) {
				long photoId = photosCursor.getLong(photosCursor.getColumnIndexOrThrow("_id"));
				long photoCreated = photosCursor.getLong(photosCursor.getColumnIndexOrThrow("created"));
				if (photoCreated <= getLastSyncTime()) {
					mDb.markPhotoUploadIncomplete(photoId);
				}
				photosCursor.moveToNext();
			}
		}
		photosCursor.close();
		mDb.close();
	}

	public long getRemoteUserId() {
		return mUserId;
	}
	public void setUserId(long userId) {
		editor.putLong("remoteUserId", userId);
		editor.commit();
		mUserId = userId;
	}
	/**
	 * Restores -1, the "no remote user" value checked by identifyMixpanel.
	 */
	public void clearUserId() {
		editor.remove("remoteUserId");
		editor.commit();
		mUserId = -1;
	}
	public String getUserEmail() {
		return mUserEmail;
	}
	/**
	 * Shows the stored email only while logged in; otherwise it returns the not_logged_in string.
	 */
	public String getUserEmailForDisplay() {
		if (mLoggedIn) {
			return mUserEmail;
		} else {
			return getString(R.string.not_logged_in);
		}
	}
	public void setUserEmail(String userEmail) {
		editor.putString("userId", userEmail);
		editor.commit();
		mUserEmail = userEmail;
	}
	public void clearUserEmail() {
		editor.remove("userId");
		editor.commit();
		mUserEmail = "";
	}
	public String getUserName() {
		return mUserName;
	}
	/**
	 * Returns the text before the first space, so "First Last" gives "First"; an empty name gives
	 * an empty string.
	 */
	public String getUserFirstName() {
		return mUserName.split(" ")[0];
	}
	public void setUserName(String userFirstName, String userLastName) {
		editor.putString("userName", userFirstName + " " + userLastName);
		editor.commit();
		mUserName = userFirstName + " " + userLastName;
	}
	public void clearUserName() {
		editor.remove("userName");
		editor.commit();
		mUserName = "";
	}
	/**
	 * Marks the session logged in before writing the account fields, then resets the unauthorized
	 * guard so a later rejection can log out again. It saves the OAuth data, unlocks the app and
	 * identifies the new id to Mixpanel.
	 */
	public void logInUser(final String userEmail, final LoginResponse responseObject) {
		setLoggedIn();
		mUnauthorizedLogoutInProgress.set(false);
		setUserId(responseObject.getUserId());
		setUserEmail(userEmail);
		final String userFirstName = responseObject.getUserFirstName();
		final String userLastName = responseObject.getUserLastName();
		setUserName(userFirstName, userLastName);
		setUserPro(responseObject.isUserPro());
		// The renewal date is stored only for pro accounts; for a free account the earlier
		// "renewalDate" is left as it was.
		if (isUserPro()) {
			final long renewalDate = responseObject.getRenewalDate();
			setProRenewalDate(renewalDate);
		}
		setOauthData(responseObject);
		setUnlocked();
		identifyMixpanel();
	}

	/**
	 * Keeps the account identity (id, email, name) but drops credentials, the lock, the sync flag
	 * and polling progress, and cancels queued polling and sync work. wipeData also clears the
	 * identity.
	 */
	public void logOutUser() {
		setLoggedOut();
		clearIsSyncing();
		clearOauthData();
		setUnlocked();
		setShouldPoll(false);
		setTotalPollBlocks(0);
		setPollBlocksRetrieved(0);
		setPollSyncRequestId("");
		stopPolling();
		WorkManager.getInstance(this).cancelAllWorkByTag("polling");
		WorkManager.getInstance(this).cancelAllWorkByTag("sync");
	}

	/**
	 * Returns early when already logged out. The compareAndSet lets only one caller proceed until
	 * logInUser resets the flag. The activity start is posted to the main looper, so this method
	 * can be called from a background thread.
	 */
	public void handleUnauthorizedResponse() {
		if (!isLoggedIn()) {
			return;
		}
		if (!mUnauthorizedLogoutInProgress.compareAndSet(false, true)) {
			return;
		}
		logOutUser();
		Intent loginIntent = new Intent(TalteriaApplication.this, com.talteria.android.LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.putExtra("toast_message", getString(R.string.unauthorized_logout));
		new Handler(Looper.getMainLooper()).post(() -> startActivity(loginIntent));
	}

	/**
	 * Clears the passcode, session, identity, sync time, entry order, polling state, inline image
	 * map and registration data, and restores the reminder setup prompt. It then empties the
	 * database tables and deletes local photo files. Per-journal entry orders and the rating
	 * prompt keys remain.
	 */
	public void wipeData() {
		setUnlocked();
		clearPasscode();
		logOutUser();
		clearUserId();
		clearUserEmail();
		clearUserName();
		clearLastSyncTime();
		resetDefaultEntryOrder();
		stopPolling();
		setShouldPoll(false);
		setTotalPollBlocks(0);
		setPollBlocksRetrieved(0);
		setPollSyncRequestId("");
		setShouldSync(true);
		clearInlineImageMap();
		clearGcmData();
		setShowReminderSetup(true);
		TalteriaDbAdapter mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
		mDbHelper.open();
		mDbHelper.emptyTables();
		mDbHelper.close();
		// delete all media from local storage
		Utils.deletePhotoFiles(this);
	}

	/**
	 * Passes true, unlike the call in onCreate, which uses the no-argument form.
	 */
	public void resumePendingPurchasesWithUserFeedback() {
		if (billingUpgradeCoordinator != null) {
			billingUpgradeCoordinator.processPendingPurchases(true);
		}
	}

	public void setLoggedIn() {
		editor.putBoolean("loggedIn", true);
		editor.commit();
		mLoggedIn = true;
	}
	public void setLoggedOut() {
		editor.putBoolean("loggedIn", false);
		editor.commit();
		mLoggedIn = false;
	}
	public boolean isLoggedIn() {
		return mLoggedIn;
	}
	public String getAccessToken() {
		return mAccessToken;
	}
	public String getTokenSecret() {
		return mTokenSecret;
	}
	public String getClientSecret() {
		return mClientSecret;
	}
	public String getClientKey() {
		return mClientKey;
	}
	/**
	 * Builds a new consumer on each call from the current key, secret and token fields; after
	 * clearOauthData all four are empty strings.
	 */
	public OAuthConsumer getConsumer() {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(mClientKey, mClientSecret);
		consumer.setTokenWithSecret(mAccessToken, mTokenSecret);
		return consumer;
	}

	/**
	 * All four values are committed together before the fields change.
	 */
	public void setOauthData(LoginResponse responseObject) {
		editor.putString(PREF_OAUTH_TOKEN, responseObject.getAccessToken());
		editor.putString(PREF_OAUTH_TOKEN_SECRET, responseObject.getTokenSecret());
		editor.putString("clientSecret", responseObject.getClientSecret());
		editor.putString("clientKey", responseObject.getClientKey());
		editor.commit();
		mAccessToken = responseObject.getAccessToken();
		mTokenSecret = responseObject.getTokenSecret();
		mClientSecret = responseObject.getClientSecret();
		mClientKey = responseObject.getClientKey();
	}
	public void clearOauthData() {
		editor.remove(PREF_OAUTH_TOKEN);
		editor.remove(PREF_OAUTH_TOKEN_SECRET);
		editor.remove("clientSecret");
		editor.remove("clientKey");
		editor.commit();
		mAccessToken = "";
		mTokenSecret = "";
		mClientSecret = "";
		mClientKey = "";
	}
	public void setAccessToken(String accessToken) {
		editor.putString(PREF_OAUTH_TOKEN, accessToken);
		editor.commit();
		mAccessToken = accessToken;
	}

	public boolean isUserPro() {
		return mUserPro;
	}
	public void setUserPro(boolean pro) {
		editor.putBoolean("userPro", pro);
		editor.commit();
		mUserPro = pro;
	}
	/**
	 * True only when a renewal date was set and lies in the past; the default -1 and the value 0
	 * both count as not expired.
	 */
	public boolean isProExpired() {
		return mProRenewalDate > 0 && mProRenewalDate < System.currentTimeMillis();
	}
	public void setProRenewalDate(long renewalDate){
		editor.putLong("renewalDate", renewalDate);
		editor.commit();
		mProRenewalDate = renewalDate;
	}
	/**
	 * setLocked and setUnlocked persist "appLocked", which onCreate reads only when no passcode is
	 * stored.
	 */
	public void setLocked() {
		mLocked = true;
		editor.putBoolean("appLocked", true);
		editor.commit();
	}
	public void setUnlocked() {
		mLocked = false;
		editor.putBoolean("appLocked", false);
		editor.commit();
	}
	public boolean isLocked() {
		return mLocked;
	}
	/**
	 * Stores Utils.sha1 of the code, not the code itself, and does not lock the app now; the lock
	 * takes effect from the next start.
	 */
	public void setPasscode(String code) {
		editor.putString("passcode", Utils.sha1(code));
		editor.commit();
		mPasscodeSet = true;
	}
	public void clearPasscode() {
		editor.putString("passcode", "");
		editor.commit();
		mPasscodeSet = false;
	}
	public boolean isPasscodeSet() {
		return mPasscodeSet;
	}

	public Typeface getRobotoFont() {
		return mRobotoFont;
	}

	/**
	 * Clears the remembered screen, tab, entry, journal, photo and referrer together.
	 */
	public void clearAppLockedInfo() {
		clearLastActivity();
		clearLastTab();
		clearLastEntryId();
		clearLastJournalId();
		clearLastPhotoId();
		clearReferrer();
	}

	public void setLastActivity(String lastActivity) {
		editor.putString("lastActivity", lastActivity);
		editor.commit();
		mLastActivity = lastActivity;
	}
	public void clearLastActivity() {
		editor.remove("lastActivity");
		editor.commit();
		mLastActivity = null;
	}
	public String getLastActivity() {
		return mLastActivity;
	}

	public void setLastTab(int lastTab) {
		editor.putInt("lastTab", lastTab);
		editor.commit();
		mLastTab = lastTab;
	}
	public void clearLastTab() {
		editor.remove("lastTab");
		editor.commit();
		mLastTab = 0;
	}
	public int getLastTab() {
		return mLastTab;
	}

	public void setLastEntryId(long lastEntryId) {
		editor.putLong("lastEntryId", lastEntryId);
		editor.commit();
		mLastEntryId = lastEntryId;
	}
	public void clearLastEntryId() {
		editor.remove("lastEntryId");
		editor.commit();
		mLastEntryId = -1;
	}
	public long getLastEntryId() {
		return mLastEntryId;
	}

	public void setLastJournalId(long lastJournalId) {
		editor.putLong("lastJournalId", lastJournalId);
		editor.commit();
		mLastJournalId = lastJournalId;
	}
	public void clearLastJournalId() {
		editor.remove("lastJournalId");
		editor.commit();
		mLastJournalId = -1;
	}
	public long getLastJournalId() {
		return mLastJournalId;
	}

	public void setLastPhotoId(long lastPhotoId) {
		editor.putLong("lastPhotoId", lastPhotoId);
		editor.commit();
		mLastPhotoId = lastPhotoId;
	}
	public void clearLastPhotoId() {
		editor.remove("lastPhotoId");
		editor.commit();
		mLastPhotoId = -1;
	}
	public long getLastPhotoId() {
		return mLastPhotoId;
	}

	public void setReferrer(String referrer) {
		editor.putString("referrer", referrer);
		editor.commit();
		mReferrer = referrer;
	}
	public void clearReferrer() {
		editor.remove("referrer");
		editor.commit();
		mReferrer = null;
	}
	public String getReferrer() {
		return mReferrer;
	}

	public long getLastSyncTime() {
		return mLastSyncTime;
	}

	public void setLastSyncTime(long lastSyncTime) {
		Log.d(TAG, "setLastSyncTime(ms): " + mLastSyncTime + " -> " + lastSyncTime + " shouldPoll=" + mShouldPoll);
		editor.putLong("lastSyncTime", lastSyncTime);
		editor.commit();
		mLastSyncTime = lastSyncTime;
	}
	/**
	 * Besides the sync time, it resets the saved polling flag and block counters, but leaves the
	 * request id and any queued work alone.
	 */
	public void clearLastSyncTime() {
		Log.d(TAG, "clearLastSyncTime(ms): " + mLastSyncTime + " -> " + 0);
		editor.putLong("lastSyncTime", 0);
		editor.putBoolean("shouldPoll", false);
		editor.putLong("totalPollBlocks", 0);
		editor.putLong("pollBlocksRetrieved", 0);
		editor.commit();
		mLastSyncTime = 0;
		mShouldPoll = false;
		mTotalPollBlocks = 0;
		mPollBlocksRetrieved = 0;
	}

	public String getEntryOrder() {
		return mEntryOrder;
	}
	/**
	 * Any order other than "modified" or "created" is shown as "Opened".
	 */
	public String getEntryOrderForDisplay() {
		if (mEntryOrder.equals("modified")) {
			return "Modified";
		} else if (mEntryOrder.equals("created")) {
			return "Created";
		} else {
			return "Opened";
		}
	}

	public void setEntryOrder(String entryOrder) {
		editor.putString("entryOrder", entryOrder);
		editor.commit();
		mEntryOrder = entryOrder;
	}
	public void resetDefaultEntryOrder() {
		editor.putString("entryOrder", "modified");
		editor.commit();
		mEntryOrder = "modified";
	}

	/**
	 * Each journal has its own key, such as "entryOrder_42", which defaults to "modified" and is
	 * separate from the global "entryOrder".
	 */
	public String getEntryOrderForJournal(long journalId) {
		return settings.getString("entryOrder_" + journalId, "modified");
	}

	public void setEntryOrderForJournal(long journalId, String entryOrder) {
		editor.putString("entryOrder_" + journalId, entryOrder);
		editor.commit();
	}

	/**
	 * Uses the same fallback as getEntryOrderForDisplay, but with longer labels.
	 */
	public String getEntryOrderForJournalForDisplay(long journalId) {
		String entryOrder = getEntryOrderForJournal(journalId);
		if (entryOrder.equals("modified")) {
			return "Last Modified";
		} else if (entryOrder.equals("created")) {
			return "Date Created";
		} else {
			return "Last Opened";
		}
	}

	/**
	 * Removes every key in TalteriaPrefs on commit, but leaves the in-memory fields as they are.
	 */
	public void clearSharedPreferences() {
		editor.clear();
		editor.commit();
	}

	public boolean getShowSyncDialog() {
		return mShowSyncDialog;
	}

	public void setShowSyncDialog(boolean showDialog) {
		editor.putBoolean("showSyncDialog", showDialog);
		editor.commit();
		mShowSyncDialog = showDialog;
	}

	/**
	 * Reports false while polling, even if "shouldSync" is true.
	 */
	public boolean getShouldSync() {
		return mShouldSync && !isPolling();
	}

	public void setShouldSync(boolean shouldSync) {
		editor.putBoolean("shouldSync", shouldSync);
		editor.commit();
		mShouldSync = shouldSync;
	}

	public void setAutoSyncEnabled(boolean enabled) {
		editor.putBoolean("autoSyncEnabled", enabled);
		editor.commit();
		mAutoSyncEnabled = enabled;
	}

	public boolean getAutoSyncEnabled() {
		return mAutoSyncEnabled;
	}

	public boolean getShouldPoll() {
		return mShouldPoll;
	}

	public void setShouldPoll(boolean shouldPoll) {
		editor.putBoolean("shouldPoll", shouldPoll);
		editor.commit();
		mShouldPoll = shouldPoll;
	}

	public long getTotalPollBlocks() {
		return mTotalPollBlocks;
	}

	public void setTotalPollBlocks(long totalPollBlocks) {
		editor.putLong("totalPollBlocks", totalPollBlocks);
		editor.commit();
		mTotalPollBlocks = totalPollBlocks;
	}

	public long getPollBlocksRetrieved() {
		return mPollBlocksRetrieved;
	}

	public void setPollBlocksRetrieved(long pollBlocksRetrieved) {
		editor.putLong("pollBlocksRetrieved", pollBlocksRetrieved);
		editor.commit();
		mPollBlocksRetrieved = pollBlocksRetrieved;
	}

	/**
	 * The cast truncates toward zero; for example, 3 of 8 blocks gives 37.5 and returns 37.
	 */
	public int getPollingPercentage() {
		float percentage = mPollBlocksRetrieved * 100.0f / mTotalPollBlocks;
		return (int)percentage;
	}

	public String getPollSyncRequestId() {
		return mPollSyncRequestId;
	}

	public void setPollSyncRequestId(String pollSyncRequestId) {
		editor.putString("pollSyncRequestId", pollSyncRequestId);
		editor.commit();
		mPollSyncRequestId = pollSyncRequestId;
	}

	public boolean isPolling() {
		return getShouldPoll();
	}

	/**
	 * Without a request id, this leaves mShouldPoll unchanged and enqueues nothing.
	 */
	public void startPolling() {
		if (mPollSyncRequestId != null && !mPollSyncRequestId.isEmpty()) {
			setShouldPoll(true);
			PollingWorker.enqueue(this, mPollSyncRequestId);
		}
	}

	/**
	 * Cancels only the "polling" tag; logOutUser cancels "sync" as well.
	 */
	public void stopPolling() {
		setShouldPoll(false);
		WorkManager.getInstance(this).cancelAllWorkByTag("polling");
	}

	public void setFromLgLink(boolean fromLgLink) {
		editor.putBoolean("fromLgLink", fromLgLink);
		editor.commit();
		mFromLgLink = fromLgLink;
	}

	public boolean isFromLgLink() {
		return mFromLgLink;
	}

	public boolean getShowRatingOption() {
		return mShowRatingOption;
	}

	/**
	 * Changes only the running process; setDontShowRatingPromptAgain is what persists the opt-out.
	 */
	public void setShowRatingOption(boolean showIt) {
		mShowRatingOption = showIt;
	}

	public void setDontShowRatingPromptAgain() {
		editor.putBoolean("dontshowagain", true);
		editor.commit();
	}

	protected String getRegistrationId() {
		return mRegistrationId;
	}
	protected void storeRegistrationId(String registrationId) {
		editor.putString("gmc_registration_id", registrationId);
		editor.commit();
		mRegistrationId = registrationId;
	}
	protected String getAppUuid() {
		return mAppUuid;
	}
	/**
	 * Creates and persists a new uuid after clearGcmData has emptied the old one.
	 */
	public String ensureAppUuid() {
		if (mAppUuid == null || mAppUuid.isEmpty()) {
			mAppUuid = UUID.randomUUID().toString();
			editor.putString("app_uuid", mAppUuid);
			editor.commit();
		}
		return mAppUuid;
	}
	private void clearGcmData() {
		editor.putString("gmc_registration_id", "");
		editor.putString("app_uuid", "");
		editor.commit();
		mRegistrationId = "";
		mAppUuid = "";
	}

	/**
	 * These flags are raised by the upgrade checks in onCreate; the clear methods persist false,
	 * so a later start does not refetch.
	 */
	protected boolean shouldfetchReminders() {
		return mFetchReminders;
	}
	protected void clearFetchReminders() {
		mFetchReminders = false;
		editor.putBoolean("fetchReminders", false);
		editor.commit();
	}
	protected boolean shouldfetchTags() {
		return mFetchTags;
	}
	protected void clearFetchTags() {
		mFetchTags = false;
		editor.putBoolean("fetchTags", false);
		editor.commit();
	}
	protected void setScrollToEntriesTop(boolean scroll) {
		mScrollToEntriesTop = scroll;
	}
	protected boolean shouldScrollToEntriesTop() {
		return mScrollToEntriesTop;
	}
	protected boolean getShowOnboarding() {
		return mShowOnboarding;
	}

	protected void setShowOnboarding(boolean showOnboarding) {
		mShowOnboarding = showOnboarding;
		editor.putBoolean("showOnboarding", showOnboarding);
		editor.commit();
	}
	protected boolean getShowReminderSetup() {
		return mShowReminderSetup;
	}

	protected void setShowReminderSetup(boolean showReminderSetup) {
		mShowReminderSetup = showReminderSetup;
		editor.putBoolean("showRemindersSetup", showReminderSetup);
		editor.commit();
	}

	/***
	 * Locks the automatically locking journals again, unless a journal
	 * was just unlocked.
	 */
	protected void lockAutoLockingJournals() {
		// The flag is consumed here, so only the one call right after an unlock skips relocking.
		if (mAfterJournalUnlock) {
			mAfterJournalUnlock = false;
		} else {
			TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(getApplicationContext());
			db.autoLockJournals();
		}
	}

	protected void setAfterJournalUnlock(boolean afterUnlock) {
		mAfterJournalUnlock = afterUnlock;
	}

	protected boolean isAfterJournalUnlock() {
		return mAfterJournalUnlock;
	}
}
