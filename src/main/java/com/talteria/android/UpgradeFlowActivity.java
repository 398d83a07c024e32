/*
 * Presents a swipeable seven-page upgrade tour with page-indicator dots, then lets the user pick a
 * monthly or yearly subscription and drives its purchase. The upgrade button switches between the
 * live tour and a payment view that replaces the pager with a static image of the current page.
 * Choosing a plan stores its SKU, shows a progress dialog and checks connectivity through
 * BackgroundExecutor; only on success does beginPurchaseFlow start billing. An acknowledged
 * purchase goes to the application's upgrade coordinator, and every ending path dismisses the
 * shared progress dialog before showing a toast. Analytics events tagged with the launch source
 * are sent when the prompt opens, when the button is tapped and when a plan is chosen.
 */
package com.talteria.android;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.talteria.android.billingclient.BillingClientManager;
import com.talteria.android.billingclient.BillingUpgradeCoordinator;
import com.talteria.android.concurrent.BackgroundExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeFlowActivity extends AppCompatActivity {

    private static final String TAG = "UpgradeFlow";

    /**
     * Page count the adapter reports. The current item indexes both mPlaceHolderImages and the
     * seven dots, so all three must stay the same length.
     */
    private static final int NUM_PAGES = 7;

    /**
     * Both are fetched from the application object in onCreate. Either may be null, which
     * beginPurchaseFlow and the acknowledgement callback check before use.
     */
    private BillingClientManager billingClientManager;
    private BillingUpgradeCoordinator billingUpgradeCoordinator;

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    /**
     * Static images in pager order. Entry i is shown in the payment view when page i was current.
     */
    private int[] mPlaceHolderImages = {
            R.drawable.upgrade_journals,
            R.drawable.upgrade_customize,
            R.drawable.upgrade_lock,
            R.drawable.upgrade_reminders,
            R.drawable.upgrade_calendar,
            R.drawable.upgrade_post,
            R.drawable.upgrade_tags
    };

    private LinearLayout mPagerPlaceholder;

    private ImageView mPlaceholderImage;

    /**
     * mDots holds the indicator row shown with the tour; mPaymentButtons holds the plan rows shown
     * in payment mode. Exactly one of the two is visible at a time.
     */
    private LinearLayout mDots;
    private LinearLayout mPaymentButtons;

    /**
     * One indicator dot per page. They are EditTexts with their key listeners removed, so they
     * show a background but accept no typing.
     */
    private EditText mPageDot1;
    private EditText mPageDot2;
    private EditText mPageDot3;
    private EditText mPageDot4;
    private EditText mPageDot5;
    private EditText mPageDot6;
    private EditText mPageDot7;

    private Button mUpgradeNowButton;
    /**
     * SKU of the chosen plan, set by the yearly and monthly click handlers. It is null until a
     * plan is picked, and beginPurchaseFlow then aborts with a toast.
     */
    private String mSubscriptionSku;
    /**
     * Launch source from the intent extras, defaulted to "unknown". It is attached to every
     * analytics event and to the purchase metadata.
     */
    private String mSource;

    /**
     * Created by startOnlineCheck and dismissed on every ending path through
     * dismissPurchaseProgress, which tolerates null.
     */
    private ProgressDialog mPurchaseProgressDialog;

    private boolean mIsOnline;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.upgrade_flow_dialog);

        TalteriaApplication app = (TalteriaApplication) getApplication();
        billingClientManager = app.getBillingClientManager();
        billingUpgradeCoordinator = app.getBillingUpgradeCoordinator();

        // The button's label is the mode state. While it reads the upgrade_now string, a tap
        // enters payment mode; any other label restores the tour. If the two string resources had
        // the same text, the button could no longer leave the first branch.
        View.OnClickListener upgradeButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mUpgradeNowButton.getText().equals(UpgradeFlowActivity.this.getResources().getString(R.string.upgrade_now))) {
                    JSONObject eventProperties;
                    try {
                        eventProperties = new JSONObject();
                        eventProperties.put("source", mSource);
                        TalteriaApplication application = (TalteriaApplication) getApplication();
                        application.trackMixpanelEvent("Upgrade Button Tapped", eventProperties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mDots.setVisibility(View.GONE);
                    mPager.setVisibility(View.GONE);
                    mPagerPlaceholder.setVisibility(View.VISIBLE);
                    // Freezes the page being viewed as a static image. getCurrentItem is always 0
                    // to 6 here, so it indexes inside the seven-entry array.
                    mPlaceholderImage.setImageResource(mPlaceHolderImages[mPager.getCurrentItem()]);

                    // Pages 3, 4 and 5 get a 194dp placeholder with a 63dp top margin, and all
                    // other pages get 212dp with 45dp. Both add up to 257dp, so the placeholder's
                    // bottom sits at the same place either way.
                    if ((mPager.getCurrentItem() > 2) && (mPager.getCurrentItem() < 6)) {
                        float placeHeight = 194;
                        // applyDimension returns pixels as a float, and the int cast drops any
                        // fraction. For example, 194dp at density 1.5 is 291px, and at 2.0 it is
                        // 388px.
                        placeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placeHeight, getResources().getDisplayMetrics());

                        LinearLayout.LayoutParams placeholderLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) placeHeight);
                        float margin = 63;
                        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());

                        placeholderLayout.setMargins(0, (int) margin, 0, 0);
                        mPagerPlaceholder.setLayoutParams(placeholderLayout);
                    } else {
                        float placeHeight = 212;
                        placeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placeHeight, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams placeholderLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) placeHeight);

                        float margin = 45;
                        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());

                        placeholderLayout.setMargins(0, (int) margin, 0, 0);
                        mPagerPlaceholder.setLayoutParams(placeholderLayout);
                    }

                    // The plan rows take the place of the dots. The button label change below
                    // flips the mode test, so the next tap takes the restore path.
                    mPaymentButtons.setVisibility(View.VISIBLE);
                    mUpgradeNowButton.setText(R.string.select_subscription_level);
                    return;
                }
                // Restore path. The pager's current item is never changed in payment mode, so the
                // tour reappears on the page it was hidden at.
                mPager.setVisibility(View.VISIBLE);
                mPagerPlaceholder.setVisibility(View.GONE);

                mDots.setVisibility(View.VISIBLE);
                mPaymentButtons.setVisibility(View.GONE);
                mUpgradeNowButton.setText(R.string.upgrade_now);
            }
        };
        // Each plan row records its SKU and then starts the connectivity check, which leads to
        // beginPurchaseFlow. The last row tapped decides the SKU.
        LinearLayout yearlyPaymentOption = (LinearLayout) findViewById(R.id.yearly);
        yearlyPaymentOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSubscriptionSku = "one_year_talteria_pro";
                startOnlineCheck();
            }
        });

        TextView monthlyPaymentOption = (TextView) findViewById(R.id.monthly);
        monthlyPaymentOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSubscriptionSku = "one_month_talteria_pro_499";
                startOnlineCheck();
            }
        });

        mDots = (LinearLayout) findViewById(R.id.dots);
        mPaymentButtons = (LinearLayout) findViewById(R.id.payment_buttons);

        mPageDot1 = (EditText) findViewById(R.id.dot1);
        // Page 0 is the initial item. No selection event fires for it at startup, so its dot is
        // filled here by hand.
        mPageDot1.setBackgroundResource(R.drawable.pin_circle_filled);

        mPageDot2 = (EditText) findViewById(R.id.dot2);
        mPageDot3 = (EditText) findViewById(R.id.dot3);
        mPageDot4 = (EditText) findViewById(R.id.dot4);
        mPageDot5 = (EditText) findViewById(R.id.dot5);
        mPageDot6 = (EditText) findViewById(R.id.dot6);
        mPageDot7 = (EditText) findViewById(R.id.dot7);

        // Removing the key listener makes each dot EditText read-only while keeping it in the
        // layout.
        mPageDot1.setKeyListener(null);
        mPageDot2.setKeyListener(null);
        mPageDot3.setKeyListener(null);
        mPageDot4.setKeyListener(null);
        mPageDot5.setKeyListener(null);
        mPageDot6.setKeyListener(null);
        mPageDot7.setKeyListener(null);

        mUpgradeNowButton = (Button) findViewById(R.id.upgrade_now_button);
        mUpgradeNowButton.setOnClickListener(upgradeButtonListener);

        mPagerPlaceholder = (LinearLayout) findViewById(R.id.pager_placeholder);
        mPlaceholderImage = (ImageView) findViewById(R.id.placeholder_image);

        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter may destroy off-screen page fragments and keep only their
        // saved state, building them again through getItem.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Each selection fills exactly one dot at the selected index and empties the other six. A
        // position outside 0 to 6 falls back to filling the first dot.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 1:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 2:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 3:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 4:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 5:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                    case 6:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_filled);
                        break;
                    default:
                        mPageDot1.setBackgroundResource(R.drawable.pin_circle_filled);
                        mPageDot2.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot3.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot4.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot5.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot6.setBackgroundResource(R.drawable.pin_circle_empty);
                        mPageDot7.setBackgroundResource(R.drawable.pin_circle_empty);
                        break;
                }
            }
        });

        // Optional extras. "page" picks a starting page, and a negative or absent value leaves
        // page 0. Because the listener is already attached, ViewPager reports the new selection
        // and the dots follow a non-zero starting page.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int page = extras.getInt("page", -1);
            if (page >= 0) {
                // ViewPager clamps values above the last index, so for example page 9 opens page
                // 6.
                mPager.setCurrentItem(page);
            }
            mSource = extras.getString("source");
        }

        if (mSource == null) {
            mSource = "unknown";
        }

        // Masking screenLayout gives the size class; only screens smaller than large are locked to
        // portrait.
        int currentScreenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (!(currentScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || currentScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the soft keyboard hidden when the window opens, even though the dots are
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The prompt event is sent on every onCreate, so if a large screen is rotated and the
        // activity is recreated, the event is sent again.
        JSONObject eventProperties;
        try {
            eventProperties = new JSONObject();
            eventProperties.put("source", mSource);
            TalteriaApplication application = (TalteriaApplication) getApplication();
            application.trackMixpanelEvent("Upgrade Prompt", eventProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the pager to a page, and the page listener then updates the dots. It needs onCreate to
     * have run first, since mPager is assigned there.
     */
    public void setCurrentItem(int item) {
        mPager.setCurrentItem(item);
    }

    /**
     * Builds each tour page as a fragment from its position. The count is fixed at NUM_PAGES.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return UpgradeFlowPageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Called after the connectivity check succeeds, while the progress dialog is still showing.
     * That is why every early exit dismisses it before showing its toast.
     */
    private void beginPurchaseFlow() {
        if (mSubscriptionSku == null) {
            dismissPurchaseProgress();
            Toast.makeText(this, R.string.select_subscription_level, Toast.LENGTH_LONG).show();
            return;
        }
        if (billingClientManager == null) {
            dismissPurchaseProgress();
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject eventProperties = new JSONObject();
            String subscriptionType;
            String amount;
            // Only the monthly SKU is reported as StandardMonthly at 4.99. Any other SKU,
            // including the yearly one, is reported as Standard at 19.99, and "years" is always
            // "1".
            if ("one_month_talteria_pro_499".equals(mSubscriptionSku)) {
                subscriptionType = "StandardMonthly";
                amount = "4.99";
            } else {
                subscriptionType = "Standard";
                amount = "19.99";
            }
            eventProperties.put("type", subscriptionType);
            eventProperties.put("years", "1");
            eventProperties.put("amount", amount);
            eventProperties.put("source", mSource);
            TalteriaApplication application = (TalteriaApplication) getApplication();
            application.trackMixpanelEvent("Subscription Type Selected", eventProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener ends in one of three ways: acknowledged, pending or failed. After
        // acknowledgement the dialog stays up until the coordinator reports back.
        billingClientManager.launchSubscriptionPurchase(
                this,
                mSubscriptionSku,
                new BillingClientManager.PurchaseListener() {
                    @Override
                    public void onPurchaseAcknowledged(String purchaseToken, String purchaseSource) {
                        // Without a coordinator the acknowledged purchase cannot be applied to the
                        // account, so the flow ends with the generic purchase error.
                        if (billingUpgradeCoordinator == null) {
                            dismissPurchaseProgress();
                            Toast.makeText(UpgradeFlowActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Passes the acknowledged token and its source, with metadata built from
                        // the launch source, so the coordinator can upgrade the existing account.
                        // Its success or error decides whether the activity closes.
                        billingUpgradeCoordinator.upgradeExistingAccount(
                                purchaseToken,
                                purchaseSource,
                                BillingUpgradeCoordinator.PurchaseMetadata.standardFlow(mSource),
                                new BillingUpgradeCoordinator.UpgradeCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the dialog is dismissed before finish, and
                                        // the success toast is shown as the activity closes.
                                        dismissPurchaseProgress();
                                        finish();
                                        Toast.makeText(
                                                UpgradeFlowActivity.this,
                                                R.string.upgrade_success_message,
                                                Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        // The coordinator's own message is shown as is, and the
                                        // activity stays open so the user can try again.
                                        dismissPurchaseProgress();
                                        Toast.makeText(UpgradeFlowActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void onPurchasePending(String purchaseToken) {
                        dismissPurchaseProgress();
                        Toast.makeText(
                                UpgradeFlowActivity.this,
                                R.string.purchase_pending,
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPurchaseFailed(BillingResult result) {
                        dismissPurchaseProgress();
                        // A user cancel gets its own message. Every other response code gets the
                        // generic purchase error.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Toast.makeText(UpgradeFlowActivity.this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(UpgradeFlowActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Entry point for a plan tap. The four-argument ProgressDialog.show makes an indeterminate
     * dialog that the user cannot cancel, so it stays up until dismissPurchaseProgress runs.
     */
    public void startOnlineCheck() {
        mPurchaseProgressDialog = ProgressDialog.show(UpgradeFlowActivity.this, "", null, true);
        startOnlineCheckBackground();
    }

    private void startOnlineCheckBackground() {
        // Connectivity is probed through BackgroundExecutor. Success(true) leads to
        // beginPurchaseFlow, and an error carries the connect_to_go_pro message that onError shows
        // as a toast.
        BackgroundExecutor.run(() -> {
            if (Utils.isOnline(this)) {
                return BackgroundExecutor.Result.success(true);
            }
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_go_pro));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                beginPurchaseFlow();
            }

            @Override
            public void onError(String errorMessage) {
                dismissPurchaseProgress();
                Toast.makeText(UpgradeFlowActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Does nothing when no dialog was ever created or it is already closed, so every path may call
     * it, even more than once.
     */
    private void dismissPurchaseProgress() {
        if (mPurchaseProgressDialog != null && mPurchaseProgressDialog.isShowing()) {
            mPurchaseProgressDialog.dismiss();
        }
    }
}
