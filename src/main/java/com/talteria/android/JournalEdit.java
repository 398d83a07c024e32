/*
 * Creates a new journal or renames an existing one, and picks its cover. The cover can be one of
 * four solid colours, one of fourteen tiled stock patterns, or a custom photo from the gallery or
 * camera. onCreate resolves the journal row id, wires every cover button, loads the stored cover
 * into both mCurrentCover and mSelectedCover, and fills in the name; after that, clicks change
 * only mSelectedCover and the preview until Save calls saveState, which writes the journal row and
 * creates or updates its cover row. Stock patterns and photos are open only to pro users; others
 * are sent to the upgrade flow. Picked photos are downscaled, rotated by their EXIF orientation
 * and stored under a timestamped file name that becomes the cover name. A picked but unsaved photo
 * is deleted on back, and after a background sync the screen closes itself if the journal was
 * deleted or locked remotely.
 */
package com.talteria.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talteria.android.glide.RoundRightCornersTransformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends LockingActivity, from which getApp() and the mUseShortTimeout flag used below are
 * inherited, and implements the completion listener so a finished sync can re-check this journal
 * through onTaskComplete.
 */
public class JournalEdit extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
    private EditText mJournalName;
    private Button mSaveButton;
    private TalteriaDbAdapter mDbHelper;
    /**
     * Row id of the journal being edited; null marks a new journal that saveState will insert,
     * after which it holds the new row id.
     */
    private Long mRowId;
    /**
     * Row id of this journal's cover record; -1 means no cover row exists yet, so saveState must
     * create one instead of updating.
     */
    private Long mJournalCoverId;
    private Dialog mPhotoSourceDialog;
    /**
     * Absolute path of the file the camera app is asked to write; set by createImageFile before
     * launch and read back when the camera result arrives.
     */
    private String mCurrentPhotoPath;
    private LinearLayout mAddPhotoButton;
    private ImageView mJournalCover, mCameraProBadge;
    /**
     * One button per built-in cover, and the checkmark image on a button marks the current choice;
     * clearSelectedCheckmark must blank every one of them, so a new cover button has to be added
     * there as well.
     */
    private ImageButton mRedCoverOption, mBlueCoverOption,
            mGreenCoverOption, mOrangeCoverOption, mBlueCheetahCoverOption,
            mFeatherCoverOption, mCompositionCoverOption, mFlowersCoverOption,
            mGeometricCoverOption, mKraftCoverOption, mLeatherCoverOption,
            mRedDiamondCoverOption, mTealLinesCoverOption, mWhiteKraftCoverOption,
            mBlueWavesCoverOption, mChevronsCoverOption, mRedTrianglesCoverOption,
            mWoodPanelingCoverOption;
    /**
     * mCurrentCover is the cover stored when the screen opened and mSelectedCover the one picked
     * now; each holds a built-in name such as red or kraft, or the file name of a custom photo.
     * When they differ, saveState writes the cover, and the unused-photo cleanup may delete the
     * selected file.
     */
    private String mCurrentCover, mSelectedCover;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    protected static final int ACTIVITY_SELECT_IMAGE = 0;
    protected static final int ACTIVITY_TAKE_IMAGE = 1;
    /**
     * Dialog id for showDialog and onCreateDialog; sharing the value 1 with ACTIVITY_TAKE_IMAGE
     * causes no clash because dialog ids and request codes are separate namespaces.
     */
    protected static final int DIALOG_CHOOSE_PHOTO = 1;
    /**
     * Tiled stock pattern names; saveState checks membership here to store a pattern by name
     * rather than as a photo file. The four solid colours are left out because they have their own
     * create and update calls.
     */
    private static final Set<String> STOCK_COVER_NAMES = new HashSet<>(
            Arrays.asList("bluecheetah", "bwfeather", "composition", "flowers", "geometric",
                    "kraft", "leather", "reddiamond", "teallines", "whitekraft",
                    "bluewaves", "chevrons", "redtriangles", "woodpaneling"));

    /**
     * Nothing needs to happen before the sync starts.
     */
    @Override
    public void onTaskPreExecute() {

    }

    /**
     * Called when a background sync finishes. A true status records the current time as the last
     * sync; in every case the journal row is then re-checked for remote changes.
     */
    @Override
    public void onTaskComplete(Boolean status) {
        if (status) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }

        updateLocalValues();
    }

    /**
     * Re-reads this journal after a sync. If its status column is DEL or its locked column is
     * positive, editing stops: sync is switched off and the journal list is brought back. A null
     * or non-positive mRowId, as for a new journal, skips the check entirely.
     */
    private void updateLocalValues() {

        boolean remotelyDeleted = false, remotelyLocked = false;

        // Determine if this entity was deleted or locked remotely and revert to the JournalListActivity
        if (mDbHelper != null && mDbHelper.isOpen() && mRowId != null && mRowId > 0) {
            // An empty cursor leaves both flags false, so a row that is missing altogether does
            // not close the screen.
            Cursor c = mDbHelper.fetchJournal(mRowId);
            if (c.moveToFirst()) {
                mRowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                remotelyLocked = c.getLong(c.getColumnIndexOrThrow("locked")) > 0;
                remotelyDeleted = c.getString(c.getColumnIndexOrThrow("status")).equals("DEL");
            }
            c.close();

            if (remotelyDeleted || remotelyLocked) {
                // Sync is switched off before leaving, as on every path here that starts another
                // screen.
                getApp().setShouldSync(false);
                Intent i = new Intent(JournalEdit.this, JournalListActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a list activity already on the stack and
                // removes this screen and anything above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        }
    }



    /**
     * Order matters here: the database is opened before any fetch, the layout is set before
     * findViewById, and the row id is resolved before the cover and name are loaded for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is a shared instance obtained with the application context; open must
        // precede every query below.
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();
        setContentView(R.layout.journal_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            // Without an action bar, cap the window width at 636dp on wide screens.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The current window attributes are copied so that only the width changes when they
            // are set back.
            params.copyFrom(this.getWindow().getAttributes());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // densityDpi / 160 is pixels per dp, so dividing the pixel width by it gives the
            // screen width in dp.
            float dpWidth = metrics.widthPixels / (metrics.densityDpi / 160f);
            if (dpWidth > 636f) {
                // Example: 2560 px at 320 dpi is 1280 dp, above 636, so the width becomes 2.0 *
                // 636 + 0.5 = 1272 px after truncation; 1080 px at 480 dpi is 360 dp, so the
                // window instead fills the screen.
                params.width = (int)(metrics.density * 636f + 0.5f);
            } else {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            this.getWindow().setAttributes(params);
        }

        // The same regular face is applied to both the name field and the save button.
        Typeface robotoRegular = Typefaces.get(this, "Roboto-Regular");

        mJournalName = (EditText) findViewById(R.id.journal_name);
        mJournalName.setTypeface(robotoRegular);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setTypeface(robotoRegular);

        // On recreation, the row id and cover fields are first read back under the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mRowId = (Long) savedInstanceState.getSerializable("journalId");
            mCurrentCover = (String) savedInstanceState.getSerializable("currentCover");
            mSelectedCover = (String) savedInstanceState.getSerializable("selectedCover");
            // getLong yields 0 when the key is absent.
            mJournalCoverId = savedInstanceState.getLong("journalCoverId");
        } else {
            mRowId = null;
        }

        // When no saved state supplied an id, the launching intent's journalId extra is used;
        // Bundle.getLong returns 0 if that extra is missing.
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("journalId")
                    : null;
        }

        // An id of -1 is turned into null, so the rest of the class has a single marker for a new
        // journal.
        if (mRowId != null && mRowId == -1) {
            mRowId = null;
        }

        mJournalCover = (ImageView) findViewById(R.id.journal_cover);
        mRedCoverOption = (ImageButton) findViewById(R.id.jc_red_option);
        mBlueCoverOption = (ImageButton) findViewById(R.id.jc_blue_option);
        mGreenCoverOption = (ImageButton) findViewById(R.id.jc_green_option);
        mOrangeCoverOption = (ImageButton) findViewById(R.id.jc_orange_option);
        mBlueCheetahCoverOption = (ImageButton) findViewById(R.id.jc_bluecheetah_option);
        mFeatherCoverOption = (ImageButton) findViewById(R.id.jc_bwfeather_option);
        mCompositionCoverOption = (ImageButton) findViewById(R.id.jc_composition_option);
        mFlowersCoverOption = (ImageButton) findViewById(R.id.jc_flowers_option);
        mGeometricCoverOption = (ImageButton) findViewById(R.id.jc_geometric_option);
        mKraftCoverOption = (ImageButton) findViewById(R.id.jc_kraft_option);
        mLeatherCoverOption = (ImageButton) findViewById(R.id.jc_leather_option);
        mRedDiamondCoverOption = (ImageButton) findViewById(R.id.jc_reddiamond_option);
        mTealLinesCoverOption = (ImageButton) findViewById(R.id.jc_teallines_option);
        mWhiteKraftCoverOption = (ImageButton) findViewById(R.id.jc_whitekraft_option);
        mBlueWavesCoverOption = (ImageButton) findViewById(R.id.jc_bluewaves_option);
        mChevronsCoverOption = (ImageButton) findViewById(R.id.jc_chevrons_option);
        mRedTrianglesCoverOption = (ImageButton) findViewById(R.id.jc_redtriangles_option);
        mWoodPanelingCoverOption = (ImageButton) findViewById(R.id.jc_woodpaneling_option);

        // Solid colour covers are open to every user. Each click blanks all checkmarks, records
        // the name, checks this button and shows the full colour drawable as the preview
        // background. The image bitmap is cleared so that an earlier photo preview no longer hides
        // that background.
        mRedCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedCheckmark();
                mSelectedCover = "red";
                mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                mJournalCover.setBackgroundResource(R.drawable.jc_red_full);
                mJournalCover.setImageBitmap(null);
            }
        });

        mBlueCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedCheckmark();
                mSelectedCover = "blue";
                mBlueCoverOption.setImageResource(R.drawable.icn_nj_check);
                mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                mJournalCover.setImageBitmap(null);
            }
        });

        mGreenCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedCheckmark();
                mSelectedCover = "green";
                mGreenCoverOption.setImageResource(R.drawable.icn_nj_check);
                mJournalCover.setBackgroundResource(R.drawable.jc_green_full);
                mJournalCover.setImageBitmap(null);
            }
        });

        mOrangeCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedCheckmark();
                mSelectedCover = "orange";
                mOrangeCoverOption.setImageResource(R.drawable.icn_nj_check);
                mJournalCover.setBackgroundResource(R.drawable.jc_orange_full);
                mJournalCover.setImageBitmap(null);
            }
        });

        // Stock pattern covers are pro only. A pro user gets the same selection steps as the solid
        // colours, but with a tiled drawable. Anyone else is sent to UpgradeFlowActivity with
        // source journal_cover_stock_photo and page 1, and mSelectedCover is left unchanged.
        mBlueCheetahCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "bluecheetah";
                    mBlueCheetahCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.bluecheetah_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mFeatherCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "bwfeather";
                    mFeatherCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.bwfeather_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mCompositionCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "composition";
                    mCompositionCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.composition_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mFlowersCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "flowers";
                    mFlowersCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.flowers_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mGeometricCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "geometric";
                    mGeometricCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.geometric_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mKraftCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "kraft";
                    mKraftCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.kraft_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mLeatherCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "leather";
                    mLeatherCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.leather_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mRedDiamondCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "reddiamond";
                    mRedDiamondCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.reddiamond_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mTealLinesCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "teallines";
                    mTealLinesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.teallines_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mWhiteKraftCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "whitekraft";
                    mWhiteKraftCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.whitekraft_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mBlueWavesCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "bluewaves";
                    mBlueWavesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.bluewaves_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mChevronsCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "chevrons";
                    mChevronsCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.chevrons_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mRedTrianglesCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "redtriangles";
                    mRedTrianglesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.redtriangles_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        mWoodPanelingCoverOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    clearSelectedCheckmark();
                    mSelectedCover = "woodpaneling";
                    mWoodPanelingCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mJournalCover.setBackgroundResource(R.drawable.woodpaneling_tiled);
                    mJournalCover.setImageBitmap(null);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_stock_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        // For pro users, the add-photo button turns off the app's sync dialog and opens the photo
        // source dialog; others go to the upgrade flow with source journal_cover_photo.
        mAddPhotoButton = (LinearLayout) findViewById(R.id.add_photo_button);
        mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp().isUserPro()) {
                    getApp().setShowSyncDialog(false);
                    showDialog(DIALOG_CHOOSE_PHOTO);
                } else {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalEdit.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "journal_cover_photo");
                    intent.putExtra("page", 1);
                    startActivity(intent);
                }
            }
        });

        // The pro badge is only ever made visible here, for non-pro users; for pro users its
        // visibility is whatever the layout sets.
        mCameraProBadge = (ImageView) findViewById(R.id.camera_pro_badge);
        if (!getApp().isUserPro()) {
            mCameraProBadge.setVisibility(View.VISIBLE);
        }

        // For an existing journal, the stored cover sets mCurrentCover and mSelectedCover to the
        // same name, so saveState writes no cover unless the user picks another one.
        if (mRowId != null) {
            Cursor journalCoverCursor = mDbHelper.fetchJournalCoverForJournal(mRowId);
            if (journalCoverCursor.moveToFirst()) {
                // The cover row is expected to carry _id, name and normalUrl columns.
                mJournalCoverId = journalCoverCursor.getLong(journalCoverCursor.getColumnIndex("_id"));
                String coverName = journalCoverCursor.getString(journalCoverCursor.getColumnIndex("name"));
                // Each known name checks its button and shows its preview: solid colours use the
                // full drawables and stock patterns the tiled ones. Any other name falls through
                // to the custom photo branch.
                if (coverName.equals("red")) {
                    mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "red";
                    mCurrentCover = "red";
                    mJournalCover.setBackgroundResource(R.drawable.jc_red_full);
                } else if (coverName.equals("blue")) {
                    mBlueCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "blue";
                    mCurrentCover = "blue";
                    mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                } else if (coverName.equals("green")) {
                    mGreenCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "green";
                    mCurrentCover = "green";
                    mJournalCover.setBackgroundResource(R.drawable.jc_green_full);
                } else if (coverName.equals("orange")) {
                    mOrangeCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "orange";
                    mCurrentCover = "orange";
                    mJournalCover.setBackgroundResource(R.drawable.jc_orange_full);
                } else if (coverName.equals("bluecheetah")) {
                    mBlueCheetahCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "bluecheetah";
                    mCurrentCover = "bluecheetah";
                    mJournalCover.setBackgroundResource(R.drawable.bluecheetah_tiled);
                } else if (coverName.equals("bwfeather")) {
                    mFeatherCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "bwfeather";
                    mCurrentCover = "bwfeather";
                    mJournalCover.setBackgroundResource(R.drawable.bwfeather_tiled);
                } else if (coverName.equals("composition")) {
                    mCompositionCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "composition";
                    mCurrentCover = "composition";
                    mJournalCover.setBackgroundResource(R.drawable.composition_tiled);
                } else if (coverName.equals("flowers")) {
                    mFlowersCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "flowers";
                    mCurrentCover = "flowers";
                    mJournalCover.setBackgroundResource(R.drawable.flowers_tiled);
                } else if (coverName.equals("geometric")) {
                    mGeometricCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "geometric";
                    mCurrentCover = "geometric";
                    mJournalCover.setBackgroundResource(R.drawable.geometric_tiled);
                } else if (coverName.equals("kraft")) {
                    mKraftCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "kraft";
                    mCurrentCover = "kraft";
                    mJournalCover.setBackgroundResource(R.drawable.kraft_tiled);
                } else if (coverName.equals("leather")) {
                    mLeatherCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "leather";
                    mCurrentCover = "leather";
                    mJournalCover.setBackgroundResource(R.drawable.leather_tiled);
                } else if (coverName.equals("reddiamond")) {
                    mRedDiamondCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "reddiamond";
                    mCurrentCover = "reddiamond";
                    mJournalCover.setBackgroundResource(R.drawable.reddiamond_tiled);
                } else if (coverName.equals("teallines")) {
                    mTealLinesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "teallines";
                    mCurrentCover = "teallines";
                    mJournalCover.setBackgroundResource(R.drawable.teallines_tiled);
                } else if (coverName.equals("whitekraft")) {
                    mWhiteKraftCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "whitekraft";
                    mCurrentCover = "whitekraft";
                    mJournalCover.setBackgroundResource(R.drawable.whitekraft_tiled);
                } else if (coverName.equals("bluewaves")) {
                    mBlueWavesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "bluewaves";
                    mCurrentCover = "bluewaves";
                    mJournalCover.setBackgroundResource(R.drawable.bluewaves_tiled);
                } else if (coverName.equals("chevrons")) {
                    mChevronsCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "chevrons";
                    mCurrentCover = "chevrons";
                    mJournalCover.setBackgroundResource(R.drawable.chevrons_tiled);
                } else if (coverName.equals("redtriangles")) {
                    mRedTrianglesCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "redtriangles";
                    mCurrentCover = "redtriangles";
                    mJournalCover.setBackgroundResource(R.drawable.redtriangles_tiled);
                } else if (coverName.equals("woodpaneling")) {
                    mWoodPanelingCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "woodpaneling";
                    mCurrentCover = "woodpaneling";
                    mJournalCover.setBackgroundResource(R.drawable.woodpaneling_tiled);
                } else {
                    // We've got a custom cover!
                    clearSelectedCheckmark();
                    // A custom cover's name is its image file name. Because both fields hold it,
                    // the back-press cleanup treats it as the stored cover and keeps the file.
                    mSelectedCover = coverName;
                    mCurrentCover = coverName;
                    // A normalUrl containing http marks an image held remotely; it is not fetched
                    // here, and the blue cover is shown in its place. Any other value is treated
                    // as a local file name and previewed.
                    String coverNormalUrl = journalCoverCursor.getString(journalCoverCursor.getColumnIndex("normalUrl"));
                    if (coverNormalUrl.contains("http")) {
                        mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                    } else {
                        loadCustomCoverPreview(coverNormalUrl);
                    }
                }
            } else {
                // No cover row exists, so red is checked, and mJournalCoverId of -1 makes
                // saveState create a red cover row on save. The preview background stays as the
                // layout sets it.
                mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                mSelectedCover = "red";
                mCurrentCover = "red";
                mJournalCoverId = -1L;
            }
            if (journalCoverCursor != null && !journalCoverCursor.isClosed()) {
                journalCoverCursor.close();
            }
        } else {
            // A new journal defaults to red with no cover row, the same as the missing-row case
            // above.
            mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
            mSelectedCover = "red";
            mCurrentCover = "red";
            mJournalCoverId = -1L;
        }

        // Fills in the name and the title; onResume sets the title again and keeps the typed name.
        populateFields(true);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names must be 1 to 254 characters long. An empty name, or one of 255 characters
                // or more, shows the length error toast and keeps the screen open; saveState
                // repeats the same check before writing.
                String journalName = mJournalName.getText().toString();
                if (journalName.length() > 0 && journalName.length() < 255) {
                    // The rows are written before setResult and finish, so the caller sees
                    // RESULT_OK only after the journal and cover are stored.
                    saveState();
                    getApp().setShowSyncDialog(false);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast toast = Toast.makeText(JournalEdit.this, R.string.journal_name_length_error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /**
     * Reapplies the width cap after rotation or resize, but only when the screen size class is
     * LARGE; unlike onCreate, this does not depend on the action bar. The arithmetic is the same:
     * more than 636 dp caps the window at 636 dp converted to pixels and rounded, otherwise it
     * matches the parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If we are on a large screen set our own layout params to ensure
        // the fields don't grow to unreasonable widths.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(this.getWindow().getAttributes());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dpWidth = metrics.widthPixels / (metrics.densityDpi / 160f);
            if (dpWidth > 636f) {
                params.width = (int)(metrics.density * 636f + 0.5f);
            } else {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            this.getWindow().setAttributes(params);
        }
    }

    /**
     * The home arrow is routed through onBackPressed, so it also switches sync off and deletes an
     * unused picked photo; the superclass result is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the photo source dialog the first time showDialog(DIALOG_CHOOSE_PHOTO) runs; the
     * Activity keeps that instance and shows it again, so the listeners are attached only once.
     * Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_CHOOSE_PHOTO:
                mPhotoSourceDialog = new Dialog(this);
                mPhotoSourceDialog.setContentView(R.layout.photo_source_dialog);
                mPhotoSourceDialog.setTitle("Select photo from:");

                Button gallery = (Button) mPhotoSourceDialog.findViewById(R.id.gallery);
                Button camera = (Button) mPhotoSourceDialog.findViewById(R.id.camera_src_btn);
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both source buttons clear the inherited mUseShortTimeout flag and switch
                        // sync off before handing control to another app.
                        mUseShortTimeout = false;
                        getApp().setShouldSync(false);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTIVITY_SELECT_IMAGE);
                        mPhotoSourceDialog.dismiss();
                    }
                });

                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUseShortTimeout = false;
                        getApp().setShouldSync(false);
                        // Camera capture needs writable storage; without it the storage toast is
                        // shown and nothing is launched.
                        if(Utils.isSdWritable()) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // When no app can handle the capture intent, resolveActivity returns
                            // null and the dialog simply closes.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                File photoFile = null;
                                try {
                                    // createImageFile must run before launch because it sets
                                    // mCurrentPhotoPath, which the result handler reads.
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    Toast toast = Toast.makeText(JournalEdit.this, R.string.storage_required, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                if (photoFile != null) {
                                    // The file is shared through this FileProvider authority,
                                    // which has to match the provider declared for the app. With
                                    // EXTRA_OUTPUT set, the camera writes the full image to that
                                    // file, so the result is read from mCurrentPhotoPath rather
                                    // than from the returned intent.
                                    Uri photoURI = FileProvider.getUriForFile(JournalEdit.this,
                                            "com.talteria.android.fileprovider",
                                            photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(takePictureIntent, ACTIVITY_TAKE_IMAGE);
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(JournalEdit.this, R.string.storage_required, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // The dialog is dismissed on every path, including after the error toasts.
                        mPhotoSourceDialog.dismiss();
                    }
                });
                return mPhotoSourceDialog;
        }
        return null;
    }

    /**
     * Builds talteria_ plus the current milliseconds plus .jpg (for example talteria_12345.jpg) inside
     * the directory from Utils.getImagePath. Only the File object is made here; the camera app
     * writes the content.
     */
    private File createImageFile() throws IOException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "talteria_" + timestamp + ".jpg";
        File image = new File(Utils.getImagePath(getApplicationContext()), imageFileName);

        // Remember the path so the captured photo can be read back in onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the previous selection and preview stay as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_SELECT_IMAGE) {
                // saveJournalCoverPhoto copies the image into app storage and sets mSelectedCover;
                // all checkmarks are then cleared because a photo is now the selection.
                Uri selectedImage = data.getData();
                saveJournalCoverPhoto(selectedImage);
                clearSelectedCheckmark();
            } else if (requestCode == ACTIVITY_TAKE_IMAGE) {
                // The captured file is read by path. The EXIF orientation falls back to UNDEFINED
                // when the header cannot be read, and that value is passed to Utils.rotateBitmap
                // unchanged.
                File imageFile = new File(mCurrentPhotoPath);
                String fileName = imageFile.getName();
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(mCurrentPhotoPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int orientation = ei != null ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;
                // A downsampled copy bounded by 800 x 800 is decoded, rotated by the EXIF
                // orientation and saved under the same file name through Utils.saveImage.
                Bitmap bitmap = Utils.decodeSampledBitmapFromFile(mCurrentPhotoPath, 800, 800);
                Bitmap rotatedBitmap = Utils.rotateBitmap(bitmap, orientation);
                Utils.saveImage(rotatedBitmap, fileName, this);
                if (fileName != null) {
                    // Delete any custom photos that are neither the currently saved photo
                    // nor the most recently picked photo.
                    if (!mSelectedCover.equals(mCurrentCover)
                            && !mSelectedCover.equals("red")
                            && !mSelectedCover.equals("green")
                            && !mSelectedCover.equals("blue")
                            && !mSelectedCover.equals("orange")
                            ) {
                        // Before the new photo becomes the selection, the previous pick is deleted
                        // if it differs from the stored cover and is not a solid colour. Example:
                        // the stored cover is red and the user shoots talteria_1.jpg and then
                        // talteria_2.jpg. The first shot deletes nothing because the selection is
                        // still red; on the second, talteria_1.jpg is deleted and talteria_2.jpg is
                        // selected.
                        Utils.deleteImage(mSelectedCover, this);
                    }
                    // mSelectedCover now holds the new file name; with no button checked, the
                    // preview is loaded from that file.
                    mSelectedCover = fileName;
                    clearSelectedCheckmark();
                    loadCustomCoverPreview(fileName);
                } else {
                    Toast toast = Toast.makeText(JournalEdit.this, R.string.camera_image_error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Copies a gallery image into app storage as talteria_ plus the current milliseconds plus .jpg.
     * The Uri is decoded downsampled within 800 x 800 and saved; the EXIF orientation is then read
     * from the saved file, which is decoded again, rotated and saved over itself. A
     * FileNotFoundException shows a toast and leaves mSelectedCover and the preview as they were.
     */
    protected void saveJournalCoverPhoto(Uri uri) {
        final String timestamp = String.valueOf(new Date().getTime());
        final String fileName = "talteria_" + timestamp + ".jpg";
        Bitmap inImage;
        try {
            inImage = Utils.decodeSampledBitmapFromUri(uri, getContentResolver(), 800, 800);
            Utils.saveImage(inImage, fileName, this);
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(Utils.getImagePath(this) + '/' + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;
            Bitmap bitmap = Utils.decodeSampledBitmapFromFile(Utils.getImagePath(this) + '/' + fileName,
                    800, 800);
            Bitmap rotatedBitmap = Utils.rotateBitmap(bitmap, orientation);
            Utils.saveImage(rotatedBitmap, fileName, this);

            mSelectedCover = fileName;
            loadCustomCoverPreview(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(JournalEdit.this, R.string.problem_saving_photo, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Shows a local image file as the cover preview, using the File that
     * Utils.resolveLocalImageFile maps the name to. If the file exists, a grey background is set
     * and Glide fits the image to 254 x 276 px, center-crops it and rounds the right corners with
     * radius 3. The current drawable serves as the placeholder and animation is off, so the old
     * preview stays until the new one is ready. A missing file clears the image but leaves the
     * background unchanged.
     */
    private void loadCustomCoverPreview(String filename) {
        File thumbFile = Utils.resolveLocalImageFile(this, filename);
        if (thumbFile != null && thumbFile.exists()) {
            mJournalCover.setBackgroundResource(R.drawable.jc_bg_grey_full);
            RequestOptions options = new RequestOptions()
                    .override(254, 276)
                    .transform(new CenterCrop(), new RoundRightCornersTransformation(3))
                    .dontAnimate()
                    .placeholder(mJournalCover.getDrawable());
            // Glide.with(this) ties the load to this activity's lifecycle, so the request is
            // dropped if the screen is destroyed first.
            Glide.with(JournalEdit.this)
                    .load(thumbFile)
                    .apply(options)
                    .into(mJournalCover);
        } else {
            mJournalCover.setImageDrawable(null);
        }
    }

    /**
     * Sync is switched off before the superclass finishes the activity, and the photo cleanup runs
     * afterwards. A stored cover is kept because it equals mCurrentCover, and solid colours are
     * never passed to deleteImage.
     */
    @Override
    public void onBackPressed() {
        getApp().setShouldSync(false);
        super.onBackPressed();
        // Delete the most recently picked unused photo
        if (!mSelectedCover.equals(mCurrentCover)
                && !mSelectedCover.equals("red")
                && !mSelectedCover.equals("green")
                && !mSelectedCover.equals("blue")
                && !mSelectedCover.equals("orange")
                ) {
            Utils.deleteImage(mSelectedCover, this);
        }
    }

    /**
     * Puts the stored name in the field and sets the title to the edit label followed by the name,
     * or to the new-journal title when mRowId is null. The name is put in the field only when
     * fillName is set, as in onCreate, so a resume keeps what the user typed.
     */
    private void populateFields(boolean fillName) {
        if (mRowId != null) {
            Cursor journal = mDbHelper.fetchJournal(mRowId);
            String journalName = journal.getString(
                    journal.getColumnIndexOrThrow("name"));
            if (fillName) {
                mJournalName.setText(journalName);
            }
            setTitle(getString(R.string.edit) + " " + journalName);
            journal.close();
        } else {
            setTitle(R.string.new_journal);
        }
    }

    /**
     * Sets every cover button's image to transparent, removing the checkmark; callers then check
     * the chosen button, so at most one is shown.
     */
    private void clearSelectedCheckmark() {
        mRedCoverOption.setImageResource(android.R.color.transparent);
        mBlueCoverOption.setImageResource(android.R.color.transparent);
        mGreenCoverOption.setImageResource(android.R.color.transparent);
        mOrangeCoverOption.setImageResource(android.R.color.transparent);
        mBlueCheetahCoverOption.setImageResource(android.R.color.transparent);
        mFeatherCoverOption.setImageResource(android.R.color.transparent);
        mCompositionCoverOption.setImageResource(android.R.color.transparent);
        mFlowersCoverOption.setImageResource(android.R.color.transparent);
        mGeometricCoverOption.setImageResource(android.R.color.transparent);
        mKraftCoverOption.setImageResource(android.R.color.transparent);
        mLeatherCoverOption.setImageResource(android.R.color.transparent);
        mRedDiamondCoverOption.setImageResource(android.R.color.transparent);
        mTealLinesCoverOption.setImageResource(android.R.color.transparent);
        mWhiteKraftCoverOption.setImageResource(android.R.color.transparent);
        mBlueWavesCoverOption.setImageResource(android.R.color.transparent);
        mChevronsCoverOption.setImageResource(android.R.color.transparent);
        mRedTrianglesCoverOption.setImageResource(android.R.color.transparent);
        mWoodPanelingCoverOption.setImageResource(android.R.color.transparent);
    }

    /**
     * Writes the ids and both cover names under the keys onCreate reads back; journalId goes
     * through putSerializable, so a null id for a new journal can be stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("journalId", mRowId);
        outState.putString("currentCover", mCurrentCover);
        outState.putString("selectedCover", mSelectedCover);
        outState.putLong("journalCoverId", mJournalCoverId);
    }

    /**
     * Records the open journal as the app's last journal; nothing is recorded for a new journal
     * that has not been saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mRowId != null) {
            getApp().setLastJournalId(mRowId);
        }
    }

    /**
     * Sets the title from the stored name again, keeping the name field as typed, then asks
     * Utils.autoSyncOnResume to sync; this activity, which implements AsyncTaskCompleteListener, is
     * passed as the second argument.
     */
    @Override
    protected void onResume() {
        super.onResume();
        populateFields(false);
        Utils.autoSyncOnResume(JournalEdit.this, this);
    }

    /**
     * Closes the database helper opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Writes the journal, then its cover. A new journal is inserted, and mRowId takes the returned
     * id only when it is positive, with a New Journal event tracked. An existing journal is
     * renamed through updateJournal.
     */
    private void saveState() {
        String name = mJournalName.getText().toString();
        if (name.length() > 0 && name.length() < 255) {
            if (mRowId == null) {
                long id = mDbHelper.createJournal(name);
                if (id > 0) {
                    mRowId = id;
                    getApp().trackMixpanelEvent("New Journal");
                }
            } else {
                mDbHelper.updateJournal(mRowId, name, false, false);
            }
        }
        // Create the journal cover for a new journal, or update it when the selection changed
        if (mJournalCoverId == -1 || !mCurrentCover.equals(mSelectedCover)) {
            // The journal row is read for its remoteId, which the create calls receive along with
            // the local id.
            Cursor journalCursor = mDbHelper.fetchJournal(mRowId);
            if (journalCursor.moveToFirst()) {
                long remoteId = journalCursor.getLong(journalCursor.getColumnIndex("remoteId"));
                if (journalCursor != null && !journalCursor.isClosed()) {
                    journalCursor.close();
                }
                // mJournalCoverId > 0 updates the existing cover row; otherwise a row is created
                // and its id kept for later saves. Example: cover row 3 stored as red with blue
                // picked gives updateJournalCoverToBlue(3, mRowId); a new journal with row id 7
                // and flowers picked gives createStockPhotoJournalCover(7, remoteId, flowers).
                if (mSelectedCover.equals("red")) {
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverToRed(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createRedJournalCover(mRowId, remoteId);
                    }
                } else if (mSelectedCover.equals("blue")) {
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverToBlue(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createBlueJournalCover(mRowId, remoteId);
                    }
                } else if (mSelectedCover.equals("green")) {
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverToGreen(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createGreenJournalCover(mRowId, remoteId);
                    }
                } else if (mSelectedCover.equals("orange")) {
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverToOrange(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createOrangeJournalCover(mRowId, remoteId);
                    }
                } else if (STOCK_COVER_NAMES.contains(mSelectedCover)) {
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverToStockPhoto(mJournalCoverId, mRowId, mSelectedCover);
                    } else {
                        mJournalCoverId = mDbHelper.createStockPhotoJournalCover(mRowId, remoteId, mSelectedCover);
                    }
                } else {
                    // Any other name is a custom photo file name, passed as both of the URL
                    // arguments.
                    if (mJournalCoverId > 0) {
                        mDbHelper.updateJournalCoverUrl(mJournalCoverId, mSelectedCover, mSelectedCover, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createCustomJournalCover(mRowId, remoteId, mSelectedCover, mSelectedCover);
                    }
                }
            }
        }
    }

}
