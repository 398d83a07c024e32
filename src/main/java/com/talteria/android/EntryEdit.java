/*
 * Fragment that edits one journal entry: a title field, a rich-text body backed by a WebView, a
 * photo strip, a creation date, and menu actions for tags, sharing and saving. startPopulateFields
 * reads the entry row on a background thread and rewrites remote image sources to local files.
 * saveState does the reverse: it normalises the HTML and maps local image paths back to remote
 * URLs, then creates or updates the row and queues a sync. mRowId is the shared key throughout: -1
 * means no row exists yet, and the first non-empty or forced save assigns it. onPause and a
 * one-minute timer both autosave, and a sync-completed broadcast reloads the fields unless the
 * autosave has just asked for that reload to be skipped.
 */
package com.talteria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.EntryService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.richeditor.RichEditor;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

import retrofit2.Call;
import retrofit2.Response;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EntryEdit extends Fragment {

	/**
	 * Local database id of the entry being edited. -1 means the entry is not stored yet. It is
	 * null only until onActivityCreated resolves it. Being a boxed Long, every comparison with -1
	 * unboxes it.
	 */
	protected Long mRowId;

	private EditTextPlus mTitleText;

	private TalteriaDbAdapter mDbHelper;
	protected HorizontalGalleryLayout mGallery;
	private LinearLayout mGalleryWrapper;

	private TextView mCreatedDate;
	/**
	 * Creation time of the entry. The date picker reads and writes its day, month and year, while
	 * startPopulateFields and createEntry overwrite the whole value.
	 */
	private Calendar mCreatedValue;

	/**
	 * Request code for the EntryShare activity. onActivityResult also uses 0 for the gallery
	 * picker and 1 for the camera.
	 */
	protected static final int ACTIVITY_SHARE = 5;

	/**
	 * Server-side id of the entry, read from the entry row during population and 0 for a new
	 * entry. It is stored on new photo rows and passed to the public-link requests.
	 */
	protected long mRemoteId;
	/**
	 * Remote journal id, read from the local journal row in onActivityCreated. It stays 0 when
	 * that row is not found.
	 */
	private long mRemoteJournalId;
	private long mLocalJournalId;
	/**
	 * Set just before each timed autosave, so that the SYNC_COMPLETED broadcast caused by that
	 * save does not reload the fields over text being typed. The receiver clears it on the next
	 * broadcast, or a delayed runnable clears it after ten seconds.
	 */
	private boolean mIgnoreNextSyncRefresh;

	/**
	 * Number shown as a badge on the tags menu icon. It is set once in onActivityCreated and reset
	 * to 0 by createEntry.
	 */
	private long mTagsCount = 0;

	private LinearLayout mShareViaEmail;
	private LinearLayout mGenerateLinkButton;
	private LinearLayout mPublicLinkDisplay;
	private TextView mPublicLinkText;
	private Button mCopyLinkButton;
	private Button mDisableLinkButton;
	/**
	 * Result flags and error texts written by the blocking network methods and read back by the
	 * same background task, which uses them to decide between success and error.
	 */
	private boolean mPublicLinkSuccess;
	private boolean mDisableLinkSuccess;
	private String mPublicLink;
	private String mPublicLinkErrorMsg;
	private String mDisableLinkErrorMsg;

	/**
	 * Single progress dialog shared by the photo, tags and link actions; each new show replaces
	 * the reference. onPause dismisses whichever one is still showing.
	 */
	private ProgressDialog mProgressDialog;

	private Dialog mPhotoSourceDialog;

	private Context mContext;

	/**
	 * Permission state copied from the entry row. The focus listeners check submitted first, then
	 * received, then read-only, so only one dialog is shown per focus gain.
	 */
	private boolean mIsReadOnly;
	private boolean mIsSubmitted;
	private boolean mIsReceived;
	/**
	 * True when the journal row has either is_master or is_slave set.
	 */
	private boolean mIsClassroom;
	private ImageButton undoButton;
	private ToggleButton boldToggle;
	private ToggleButton italicsToggle;
	private ToggleButton underlineToggle;
	private ToggleButton strikethroughToggle;
	private ToggleButton numberListToggle;
	private ToggleButton bulletListToggle;
	private ToggleButton alignCenterToggle;
	private ToggleButton alignLeftToggle;
	private ToggleButton alignRightToggle;

	private long mTitleLength;
	private long mBodyLength;
	private long mAppendIndex;

	/**
	 * Colour preselected in the colour picker. It starts as black and follows the last colour
	 * confirmed with OK.
	 */
	private int mCurrentTextColour;

	private LinearLayout mFormattingBar;
	private RichEditor mEditor;
	/**
	 * Display density, used to turn the 75 dp and 10 dp strip heights into pixels.
	 */
	private float mScale;

	/**
	 * Created in onCreateView on the UI thread. The toggle methods and the autosave timer post
	 * work through it.
	 */
	private Handler mHandler;
	private String mViewBodyText;
	/**
	 * Activity kept from onAttach. Background tasks use it to reach the application object.
	 */
	private Activity mActivity;

	/**
	 * Hides the soft keyboard, using the title's window token, before the configuration change is
	 * passed on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Clear keyboard from screen
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTitleText.getWindowToken(), 0);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	/**
	 * Posts to mHandler so the widget is changed on the UI thread whichever thread calls this.
	 * setChecked does not fire the OnClickListener, so mirroring the state here never sends a
	 * formatting command back to the editor.
	 */
	public void toggleBold(final boolean mEnabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boldToggle.setChecked(mEnabled);
			}

		});
	}

	public void toggleItalic(final boolean enabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				italicsToggle.setChecked(enabled);
			}
		});
	}
	
	public void toggleUnderline(final boolean mEnabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				underlineToggle.setChecked(mEnabled);
			}

		});
	}
	
	public void toggleStrikethrough(final boolean mEnabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				strikethroughToggle.setChecked(mEnabled);
			}

		});
	}
	
	public void toggleBulletList(final boolean mEnabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				bulletListToggle.setChecked(mEnabled);
			}

		});
	}
	
	public void toggleNumberList(final boolean mEnabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				numberListToggle.setChecked(mEnabled);
			}

		});
	}
	
	/**
	 * Keeps exactly one alignment toggle checked. Center wins over right, and both false means
	 * left: (true, true) checks center, (false, true) checks right, (false, false) checks left.
	 */
	public void toggleAligment(final boolean mCenter, final boolean mRight) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mCenter){
					alignCenterToggle.setChecked(true);
					alignLeftToggle.setChecked(false);
					alignRightToggle.setChecked(false);
				}else if(mRight){
					alignRightToggle.setChecked(true);
					alignLeftToggle.setChecked(false);
					alignCenterToggle.setChecked(false);
				}else{
					alignLeftToggle.setChecked(true);
					alignCenterToggle.setChecked(false);
					alignRightToggle.setChecked(false);
				}
			}

		});
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View mViewPad = inflater.inflate(R.layout.entry_edit_richtext, container, false);

		mHandler = new Handler();
		mFormattingBar = (LinearLayout) mViewPad.findViewById(R.id.formatting_bar);
		// The formatting bar stays hidden until the body gains focus; see the editor focus
		// listener in onActivityCreated.
		mFormattingBar.setVisibility(View.GONE);
		mEditor = (RichEditor) mViewPad.findViewById(R.id.editor);
		mEditor.setPadding(10, 0, 10, 0);
		mEditor.setPlaceholder(getResources().getString(R.string.entry_body_hint));

		mEditor.setEditorFontSize(17);
		// Exposes a WebAppInterface bound to this fragment to page script under the name
		// "Android".
		mEditor.addJavascriptInterface(new WebAppInterface(this), "Android");
		// File access lets the WebView load the local image paths that insertImage and
		// startPopulateFields put into the HTML.
		mEditor.getSettings().setAllowFileAccess(true);

		mTitleText = (EditTextPlus) mViewPad.findViewById(R.id.edit_entry_title);
		mTitleText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The toast fires whenever an edit leaves the title at exactly 255 characters.
				// Edits that leave it shorter or longer show nothing.
				if(s.length() == 255) {
					Toast.makeText(getActivity(), R.string.entry_title_max_length_hit, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		mTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next action moves focus to the body. Returning true consumes the
				// action so the default focus search does not run.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mEditor.requestFocus();
					return true;
				}
				return false;
			}
		});

		mCreatedValue = Calendar.getInstance();

		mCreatedDate = (TextView) mViewPad.findViewById(R.id.edit_entry_created);
		mCreatedDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Users who are not pro are sent to the upgrade flow. Pro users must have a
				// stored, writable entry before the picker opens.
				if(!((TalteriaApplication) getActivity().getApplication()).isUserPro()) {
					Intent intent = new Intent(getActivity(), UpgradeFlowActivity.class);
					intent.putExtra("source", "change_entry_date");
					intent.putExtra("page", 4);
					startActivity(intent);
				} else {
					if(mRowId == -1) {
						Toast.makeText(getActivity(), "Please enter some text first.", Toast.LENGTH_LONG).show();
						return;
					}

					if(mIsReadOnly) {
						Toast.makeText(getActivity(), "Read Only: This entry is read only, and the date can not be changed.", Toast.LENGTH_LONG).show();
						return;
					}

					final int year = mCreatedValue.get(Calendar.YEAR);
					final int month = mCreatedValue.get(Calendar.MONTH);
					final int day = mCreatedValue.get(Calendar.DAY_OF_MONTH);

					// The listener is null because the positive button is replaced below and reads
					// the picker directly. The max date of now blocks future dates.
					final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, year, month, day);
					dialog.setTitle("Change Entry Date");
					dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
					dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {

							int mYear = dialog.getDatePicker().getYear();
							int mMonth = dialog.getDatePicker().getMonth();
							int mDay = dialog.getDatePicker().getDayOfMonth();

							// Only a real change is written. Calendar.set just records fields and
							// recomputes on getTimeInMillis, so setting the day before the month
							// cannot roll over, for example when the stored date is in February
							// and March 31 is picked. The time of day is kept.
							if(mYear != mCreatedValue.get(Calendar.YEAR) || mMonth != mCreatedValue.get(Calendar.MONTH) || mDay != mCreatedValue.get(Calendar.DAY_OF_MONTH)) {
								mCreatedValue.set(Calendar.DAY_OF_MONTH, mDay);
								mCreatedValue.set(Calendar.MONTH, mMonth);
								mCreatedValue.set(Calendar.YEAR, mYear);
								DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
								mCreatedDate.setText(dateFormat.format(mCreatedValue.getTimeInMillis()));

								// Persists the new creation time for this row and journal, then
								// queues a sync that is not forced.
								mDbHelper.updateEntryCreatedAt(mRowId, mCreatedValue.getTimeInMillis(), mLocalJournalId);
								SyncWorker.enqueue((TalteriaApplication) getActivity().getApplication(), false);
							}
							((TalteriaApplication) getActivity().getApplication()).trackMixpanelEvent("Entry Date Changed");
							dialogInterface.dismiss();
						}
					});
					dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});

		mGallery = (HorizontalGalleryLayout) mViewPad.findViewById(R.id.gallery);
		mGalleryWrapper = (LinearLayout) mViewPad.findViewById(R.id.gallery_wrapper);

		mScale = getResources().getDisplayMetrics().density;

		boldToggle = (ToggleButton) mViewPad.findViewById(R.id.BoldButton);
		italicsToggle = (ToggleButton) mViewPad.findViewById(R.id.ItalicsButton);
		underlineToggle = (ToggleButton) mViewPad.findViewById(R.id.action_insert_underline);
		strikethroughToggle = (ToggleButton) mViewPad.findViewById(R.id.action_insert_strikethrough);
		numberListToggle = (ToggleButton) mViewPad.findViewById(R.id.action_insert_numbers);
		bulletListToggle = (ToggleButton) mViewPad.findViewById(R.id.action_insert_bullets);
		alignCenterToggle = (ToggleButton) mViewPad.findViewById(R.id.action_align_center);
		alignLeftToggle = (ToggleButton) mViewPad.findViewById(R.id.action_align_left);
		alignRightToggle = (ToggleButton) mViewPad.findViewById(R.id.action_align_right);
		undoButton = (ImageButton) mViewPad.findViewById(R.id.action_undo);

		// Turns off the application's sync dialog before the photo source choice, which may leave
		// for another activity.
		mViewPad.findViewById(R.id.insert_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((TalteriaApplication) getActivity().getApplication()).setShowSyncDialog(false);

				showPhotoOptionDialog();
			}
		});
		// The ToggleButton flips its own checked state on click; the editor applies the style to
		// the current selection.
		boldToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setBold();
			}
		});
			
		italicsToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setItalic();
			}
		});
		underlineToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setUnderline();
			}
		});
			
		strikethroughToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setStrikeThrough();
			}
		});
		alignCenterToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setAlignCenter();
			}
		});
		alignLeftToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setAlignLeft();
			}
		});
		alignRightToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setAlignRight();
			}
		});
		bulletListToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setBullets();
			}
		});
		numberListToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.setNumbers();
			}
		});
		View insertLinkButton = mViewPad.findViewById(R.id.action_insert_link);
		insertLinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View view = inflater.inflate(R.layout.insert_link_dialog, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setView(view);

				final EditText url = (EditText) view.findViewById(R.id.url);
				final EditText linkName = (EditText) view.findViewById(R.id.link_name);

				// Not cancelable, so the dialog closes only through Cancel or a successful Insert.
				alert.setTitle("Insert Link")
						.setCancelable(false)
						.setPositiveButton("Insert", new DialogInterface.OnClickListener() {
							// Left empty because the real handler is attached after show(). An
							// AlertDialog button can only be looked up once the dialog is showing.
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				final AlertDialog dialog = alert.create();
				dialog.show();
				// Own click handler so the dialog stays open when the URL is missing
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (url.getText().length() == 0) {
							Toast.makeText(getActivity(), "Please enter a URL for your link.", Toast.LENGTH_LONG).show();
						} else {
							// The visible text falls back to the URL itself when no link name is
							// given.
							final String linkTitle;
							if(linkName.getText().length() > 0)
								linkTitle = linkName.getText().toString();
							else
								linkTitle = url.getText().toString();
							mEditor.insertLink(url.getText().toString(), linkTitle);
							dialog.dismiss();
						}
					}
				});
			}
		});

		undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				mEditor.undo();
			}
		});

		// Black is the starting colour offered by the picker until the user confirms another.
		mCurrentTextColour = Color.BLACK;
		View colourButton = mViewPad.findViewById(R.id.action_txt_color);
		colourButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The picker opens on the last confirmed colour. OK both remembers the colour and
				// applies it to the selection, and cancel changes nothing.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), mCurrentTextColour, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mCurrentTextColour = color;
						mEditor.setTextColor(color);
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});
				dialog.show();
			}
		});

		// The class check is exact, so subclasses of these activities get no options menu from
		// this fragment.
		if(getActivity() != null && (getActivity().getClass() == PadActivity.class || getActivity().getClass() == EntriesActivity.class)) {
			setHasOptionsMenu(true);
		}

		return mViewPad;
	}

	/**
	 * Builds a dialog offering the gallery or the camera. Both choices first force a save with
	 * sync, so the entry has a row id before the photo comes back. They then turn off app sync and
	 * clear mUseShortTimeout on the hosting LockingFragmentActivity, because control leaves for
	 * another app.
	 */
	private void showPhotoOptionDialog() {
		mPhotoSourceDialog = new Dialog(getActivity());
		mPhotoSourceDialog.setContentView(R.layout.photo_source_dialog);
		mPhotoSourceDialog.setTitle("Select photo from:");
		Button galleryB = (Button) mPhotoSourceDialog.findViewById(R.id.gallery);
		Button cameraB = (Button) mPhotoSourceDialog.findViewById(R.id.camera_src_btn);
		galleryB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A forced save stores even an empty entry, as "Untitled", so the photo row
				// created later gets a real entry id.
				saveState(true, true);
				((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
				((LockingFragmentActivity) getActivity()).mUseShortTimeout = false;

				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 0 sends the result to the gallery branch of onActivityResult.
				startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 0);
				mPhotoSourceDialog.dismiss();
			}
		});
		cameraB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				saveState(true, true);
				((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
				((LockingFragmentActivity) getActivity()).mUseShortTimeout = false;

				// Needs writable storage, and resolveActivity ensures a camera app exists before
				// launching. Otherwise a storage toast is shown or nothing happens.
				if (Utils.isSdWritable()) {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						// A failure here leaves photoFile null, so the camera is not launched and
						// only the toast appears.
						try {
							photoFile = createImageFile();
						} catch (IOException ex) {
							// Error occurred while creating the File
							ex.printStackTrace();
							Toast.makeText(getActivity(), R.string.storage_required, Toast.LENGTH_LONG).show();
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// The camera app writes the full image to this content URI, which the
							// FileProvider authority maps to the local file. Request code 1 is
							// handled in onActivityResult.
							Uri photoURI = FileProvider.getUriForFile(getActivity(),
									"com.talteria.android.fileprovider",
									photoFile);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
							startActivityForResult(cameraIntent, 1);
						}
					}
				} else {
					Toast.makeText(getActivity(), R.string.storage_required, Toast.LENGTH_LONG).show();
				}
				// The source dialog is dismissed on every path, including when no camera app was
				// found.
				mPhotoSourceDialog.dismiss();
			}
		});
		mPhotoSourceDialog.show();
	}

	/**
	 * Creates an empty .jpg file in the local image directory, creating the directory if needed.
	 * The name is JPEG_ plus a timestamp, with a unique suffix added by createTempFile. Its
	 * absolute path goes into mCurrentPhotoPath, which the camera result reads and
	 * onSaveInstanceState preserves in case the fragment is recreated while the camera is open.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Utils.getImagePath(mContext));
		if(!storageDir.exists())
			storageDir.mkdirs();
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private String mCurrentPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used for the database and broadcasts so they do not hold the
		// activity.
		mContext = getActivity().getApplicationContext();
		mDbHelper = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());
		// The shared adapter is opened here and closed in onDestroy.
		mDbHelper.open();

		// Both receivers are unregistered in onDestroy with the same context.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("com.talteria.android.THUMBNAIL_DOWNLOADED"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mSyncCompletedReceiver, new IntentFilter("com.talteria.android.SYNC_COMPLETED"));
	}

	/**
	 * Photo id awaiting delete confirmation. It is set by confirmDeletePhoto and read back through
	 * getDialogPhotoId.
	 */
	private long mDialogPhotoId;

	/**
	 * Autosave timer, created in onResume and cancelled in onPause.
	 */
	private Timer mTimer;
	/**
	 * Share dialog. The share, cancel and disable-link handlers dismiss it through this field.
	 */
	private AlertDialog mDialog = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The entry id is taken from saved state first, then from the arguments, and is -1 when
		// neither has one. The journal id always comes from the arguments, which a recreated
		// fragment keeps.
		mRowId = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("entryId");
		Bundle extras = getArguments();
		if(extras != null) {
			mLocalJournalId = extras.getLong("journalId");
		}
		if (mRowId == null) {
			if(extras != null) {
				// A missing "entryId" argument also yields -1, which means a new entry.
				mRowId = getArguments().getLong("entryId", -1);
			} else {
				mRowId = (long) -1;
			}
		}

		// Restores the camera target path, so a camera result arriving after recreation still
		// finds its file.
		if(savedInstanceState != null && savedInstanceState.containsKey("currentPhotoPath")) {
			mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
		}

		Cursor journalCursor = mDbHelper.fetchJournal(mLocalJournalId);
		// When the journal row is missing, the remote journal id stays 0 and the classroom flag
		// stays false.
		if(journalCursor.moveToFirst()){
			mRemoteJournalId = journalCursor.getLong(journalCursor.getColumnIndex("remoteId"));
			mIsClassroom = journalCursor.getInt(journalCursor.getColumnIndex("is_master")) > 0 || journalCursor.getInt(journalCursor.getColumnIndex("is_slave")) > 0;
		}
		if(journalCursor != null && !journalCursor.isClosed())
			journalCursor.close();

		// The tag count is read before the menu is built. Population then runs asynchronously, so
		// the fields fill in later.
		mTagsCount = mDbHelper.countTagsForEntry(mRowId);
		startPopulateFields();

		// On gaining focus, the first matching state decides which activity dialog is shown; see
		// the flag fields for the order.
		mTitleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(mIsSubmitted) {
						getActivity().showDialog(EntriesActivity.DIALOG_SUBMITTED_ENTRY);
					} else if(mIsReceived) {
						getActivity().showDialog(EntriesActivity.DIALOG_RECEIVED_ENTRY);
					} else if(mIsReadOnly) {
						getActivity().showDialog(EntriesActivity.DIALOG_SHARED_ENTRY);
					}
				}
			}
		});
		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(mIsSubmitted) {
						getActivity().showDialog(EntriesActivity.DIALOG_SUBMITTED_ENTRY);
					} else if(mIsReceived) {
						getActivity().showDialog(EntriesActivity.DIALOG_RECEIVED_ENTRY);
					} else if(mIsReadOnly) {
						getActivity().showDialog(EntriesActivity.DIALOG_SHARED_ENTRY);
					} 
					// The formatting bar is shown whenever the body has focus, even when a
					// read-only dialog was shown.
					mFormattingBar.setVisibility(View.VISIBLE);
				} else {
					mFormattingBar.setVisibility(View.GONE);
				}
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops repeated invalidateOptionsMenu calls from stacking menu items.
		menu.clear();

		boolean isSplit = false;
		if(getActivity() instanceof EntriesActivity) {
			// Split mode is a large screen in landscape with the list fragment present in
			// EntriesActivity. Only then does this menu carry the search view.
			isSplit = getResources().getBoolean(R.bool.isLargeScreen) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& getActivity() != null && ((EntriesActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.list_frag) != null;
		}

		// Read-only entries get the reduced menu without the tag badge. Otherwise the tags icon
		// must be a LayerDrawable so Utils.setBadgeCount can draw mTagsCount on it.
		if(mIsReadOnly) {
			inflater.inflate(R.menu.entry_readonly_pad_menu, menu);
		} else {
			if(isSplit)
				inflater.inflate(R.menu.entry_pad_menu_split, menu);
			else
				inflater.inflate(R.menu.entry_pad_menu, menu);
			LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.entry_tags).getIcon();
			Utils.setBadgeCount(getActivity(), icon, mTagsCount);
		}
		if(isSplit) {
			final MenuItem menuItemSearch = menu.findItem(R.id.action_search);
			SearchView searchView = (SearchView) menuItemSearch.getActionView();
			searchView.setQueryHint(getString(R.string.search_journal));

			AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			searchText.setHintTextColor(getResources().getColor(R.color.white));
			searchText.setTextColor(getResources().getColor(R.color.white));

			searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.talteria_search_bar);

			// In split mode the search view lives in this fragment's menu but drives the list
			// fragment, so every query and expand or collapse event is forwarded to it.
			final EntryListActivity listFrag = (EntryListActivity) ((EntriesActivity) requireActivity()).getSupportFragmentManager().findFragmentById(R.id.list_frag);
			if(listFrag != null) listFrag.setExternalSearchView(searchView);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					if(listFrag != null) listFrag.onToolbarSearchSubmitted(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					if(listFrag != null) listFrag.onToolbarSearchTextChanged(newText);
					return true;
				}
			});

			menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					if(listFrag != null) listFrag.onToolbarSearchExpanded();
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if(listFrag != null) listFrag.onToolbarSearchCollapsed();
					return true;
				}
			});
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == ACTIVITY_SHARE) {
				Toast.makeText(getActivity(), R.string.entry_shared, Toast.LENGTH_LONG).show();

			} else if (requestCode == 0) {
				// Gallery flow: decode to at most 800 px per side, save under "talteria_" plus the
				// current epoch milliseconds, read the EXIF orientation from the picked original
				// (the saved copy carries none), then rotate and save again under the same name.
				Uri selectedImage = imageReturnedIntent.getData();
				final String newFname = "talteria_" + new Date().getTime() + ".jpg";
				try {
					int maxSide = 800;
					Bitmap scaleb = Utils.decodeSampledBitmapFromUri(selectedImage, getActivity().getContentResolver(), maxSide, maxSide);

					Utils.saveImage(scaleb, newFname, getActivity());

					ExifInterface ei = null;
					try (InputStream original = getActivity().getContentResolver().openInputStream(selectedImage)) {
						ei = new ExifInterface(original);
					} catch (IOException e) {
						e.printStackTrace();
					}
					int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED
							: ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

					Bitmap rotateBitmap = Utils.rotateBitmap(Utils.decodeSampledBitmapFromFile(Utils.getImagePath(mContext) + "/" + newFname, maxSide, maxSide), orientation);
					Utils.saveImage(rotateBitmap, newFname, getActivity());

					// The photo row is created with position 0 and marked as upload incomplete.
					// The remote URL is then mapped to the local path, so saveState can turn the
					// inserted local src into the remote URL.
					long mPhotoId = mDbHelper.createPhoto(mRowId, mRemoteId, newFname, newFname, 0, mLocalJournalId);
					mDbHelper.markPhotoUploadIncomplete(mPhotoId);
					String remotePath = "https://s3.amazonaws.com/photos.journal.example/" + ((TalteriaApplication) getActivity().getApplication()).getRemoteUserId() + "/photos/big/" + newFname;
					((TalteriaApplication) getActivity().getApplication()).addToInlineImageMap(remotePath, Utils.getImagePath(mContext) + "/" + newFname);
					// The editor shows the local file, which setAllowFileAccess permits. "Not
					// Found" is passed as the image's alt text.
					mEditor.insertImage(Utils.getImagePath(mContext) + "/" + newFname, "Not Found");

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.problem_saving_photo, Toast.LENGTH_LONG).show();
				}
			} else if (requestCode == 1) {
				// Camera flow: the file written by the camera app is decoded at up to 800 px,
				// rotated by its EXIF orientation and saved under its own file name, then inserted
				// the same way as a gallery photo.
				final String newFname = new File(mCurrentPhotoPath).getName();
				ExifInterface ei = null;
				try {
					ei = new ExifInterface(mCurrentPhotoPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Unreadable EXIF leaves the photo as it is.
				int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED
						: ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				Bitmap rotateBitmap = Utils.rotateBitmap(Utils.decodeSampledBitmapFromFile(mCurrentPhotoPath, 800, 800), orientation);
				Utils.saveImage(rotateBitmap, newFname, getActivity());


				if (newFname != null) {
					long mPhotoId = mDbHelper.createPhoto(mRowId, mRemoteId, newFname, newFname, 0, mLocalJournalId);
					mDbHelper.markPhotoUploadIncomplete(mPhotoId);
					String remotePath = "https://s3.amazonaws.com/photos.journal.example/" + ((TalteriaApplication) getActivity().getApplication()).getRemoteUserId() + "/photos/big/" + newFname;
					((TalteriaApplication) getActivity().getApplication()).addToInlineImageMap(remotePath, Utils.getImagePath(mContext) + "/" + newFname);
					mEditor.insertImage(Utils.getImagePath(mContext) + "/" + newFname, "Not Found");
				} else {
					Toast.makeText(getActivity(), R.string.camera_image_error, Toast.LENGTH_LONG).show();
				}

			} else {
				super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.new_entry:
				createEntry();
				return true;
			case R.id.entry_tags:
				showTags();
				return true;
			case R.id.share_entry:
				showShareDialog();
				return true;
			case R.id.save_entry:
				// A forced save, so even an empty entry is stored, as "Untitled", and the toast
				// reports the outcome.
				if(saveState(true))
					Toast.makeText(getActivity(), "Saved", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), "Error Saving", Toast.LENGTH_LONG).show();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the new count and rebuilds the menu, so onCreateOptionsMenu redraws the badge.
	 */
	private void updateNotificationsBadge(int count) {
		mTagsCount = count;

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Opens the full-size photo viewer with the entry and journal ids. The activity, not the
	 * fragment, starts it with request code 2, so the result goes to the activity. The loading
	 * dialog stays up until onPause dismisses it.
	 */
	protected void viewLargePhoto(long photoId) {
		((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
		mProgressDialog = ProgressDialog.show(getActivity(), "" , getActivity().getResources().getString(R.string.loading));

		Intent phototIntent = new Intent(getActivity().getApplicationContext(), ViewPhotoActivity.class);
		phototIntent.putExtra("referrer", getActivity().getLocalClassName());
		phototIntent.putExtra("photoId", photoId);
		phototIntent.putExtra("entryId", mRowId);
		phototIntent.putExtra("journalId", mLocalJournalId);
		getActivity().startActivityForResult(phototIntent, EntriesActivity.ACTIVITY_VIEW_PHOTO);
	}

	/**
	 * Rebuilds the photo strip from every photo row of the current entry. Rows whose small URL is
	 * an allowed remote URL also get a background download queued. The wrapper is then 75 dp tall
	 * with photos or 10 dp without. At density 2.0 that is 75 × 2 + 0.5 = 150.5, truncated to 150
	 * px, and the +0.5 rounds to the nearest pixel.
	 */
	private void loadPhotos(long rowId) {

		mGallery.clearPhotos();

		Cursor photos = mDbHelper.fetchAllPhotosForEntry(mRowId);
		if (photos.moveToFirst()) {
			while (!photos.isAfterLast()) {
				mGallery.add(photos.getLong(photos.getColumnIndexOrThrow("_id")), photos.getString(photos.getColumnIndexOrThrow("smallUrl")));
				if (Utils.isAllowedRemoteImageUrl(photos.getString(photos.getColumnIndexOrThrow("smallUrl")))) {
					mContext.startService(new Intent(mContext, ImageDownloaderService.class).putExtra("_id", photos.getLong(photos.getColumnIndex("_id"))));
				}
				photos.moveToNext();
			}
		}

		if(photos != null && !photos.isClosed())
			photos.close();

		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGalleryWrapper.getLayoutParams();

		if(mGallery.numPhotos() > 0) {
			mGallery.setVisibility(View.VISIBLE);
			l.height = (int) (75 * mScale + 0.5f);
			mGalleryWrapper.setLayoutParams(l);
		} else {
			mGallery.setVisibility(View.GONE);
			l.height = (int) (10 * mScale + 0.5f);
			mGalleryWrapper.setLayoutParams(l);
		}
	}

	/**
	 * Adds one thumbnail, makes sure the strip is shown at full height, and returns the new photo
	 * count.
	 */
	protected int addPhoto(long mPhotoId, String path) {
		mGallery.add(mPhotoId, path);
		mGallery.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGalleryWrapper.getLayoutParams();
		l.height = (int) (75 * mScale + 0.5f);
		mGalleryWrapper.setLayoutParams(l);

		return mGallery.numPhotos();
	}

	protected void removePhoto(long mPhotoId) {

		// The row is deleted first, so that isPhotoInUse only sees other rows. The file is removed
		// only when no remaining row still uses that file name.
		mDbHelper.deletePhoto(mPhotoId, mRowId, mLocalJournalId);

		String fname = mGallery.remove(mPhotoId);
		if(!mDbHelper.isPhotoInUse(fname)) {
			File fileToDelete = new File(Utils.getImagePath(mContext), fname);
			fileToDelete.delete();
		}

		// When the last photo goes, the strip collapses to the 10 dp spacer.
		if (mGallery.isEmpty()) {
			mGallery.setVisibility(View.GONE);
			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGalleryWrapper.getLayoutParams();
			l.height = (int) (10 * mScale + 0.5f);
			mGalleryWrapper.setLayoutParams(l);
		}
	}

	protected void removePhotoHighlight(long mPhotoId) {
		mGallery.removeHighlight(mPhotoId);
	}

	/**
	 * The id is stored first because the activity dialog reads it back through getDialogPhotoId
	 * when the user confirms.
	 */
	protected void confirmDeletePhoto(long mPhotoId) {
		mDialogPhotoId = mPhotoId;
		getActivity().showDialog(EntriesActivity.DIALOG_DELETE_PHOTO_ID);
	}

	/**
	 * Saves the current entry without forcing, so an empty one is not stored. It then resets every
	 * field to a blank new entry dated now, with mRowId back at -1 and the tag badge at 0.
	 */
	protected void createEntry() {

		saveState(false);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		mRowId = (long) -1;
		mGallery.clearPhotos();
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGalleryWrapper.getLayoutParams();
		l.height = (int) (10 * mScale + 0.5f);
		mGalleryWrapper.setLayoutParams(l);

		mTitleText.setText("");
		mEditor.setHtml("");
		mTagsCount = 0;
		getActivity().invalidateOptionsMenu();

		mTitleText.invalidate();
		mEditor.invalidate();
		mIsReadOnly = false;
		mIsSubmitted = false;
		mIsReceived = false;
		mRemoteId = 0;
		mAppendIndex = 0;
		mTitleText.setFocusableInTouchMode(true);
		mEditor.setFocusableInTouchMode(true);

		long newTimestamp = System.currentTimeMillis();
		mCreatedDate.setText(dateFormat.format(newTimestamp));
		mCreatedValue.setTimeInMillis(newTimestamp);
	}

	protected void showShareDialog() {
		// The save is not forced, so an empty new entry stays at -1. The share buttons below then
		// refuse because title and body are both empty.
		if(mRowId == -1)
			saveState(false);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.talteria_share_dialog, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		mShareViaEmail = (LinearLayout) view.findViewById(R.id.share_email_button);
		mShareViaEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				String entryTitle = mTitleText.getText().toString();

				// Sharing needs some title or body text. The same check guards the public-link
				// button.
				if (getBodyText().length() == 0 && mTitleText.length() == 0) {
					Toast.makeText(getActivity(), R.string.enter_some_text, Toast.LENGTH_LONG).show();
					return;
				}
				((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);

				Intent shareIntent = new Intent(getActivity(), EntryShare.class);
				shareIntent.putExtra("referrer", getActivity().getLocalClassName());
				shareIntent.putExtra("entryId", mRowId);
				shareIntent.putExtra("journalId", mLocalJournalId);
				shareIntent.putExtra("title", entryTitle);
				startActivityForResult(shareIntent, ACTIVITY_SHARE);
				mDialog.dismiss();
			}

		});

		mGenerateLinkButton = (LinearLayout) view.findViewById(R.id.public_link_button);
		mPublicLinkDisplay = (LinearLayout) view.findViewById(R.id.link_display_wrapper);
		mGenerateLinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (getBodyText().length() == 0 && mTitleText.length() == 0) {
					Toast.makeText(getActivity(), R.string.enter_some_text, Toast.LENGTH_LONG).show();
					return;
				}
				// The progress dialog is dismissed by either callback of startGetPublicLink.
				mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.generating_link), true);
				startGetPublicLink();
			}
		});

		mPublicLinkText = (TextView) view.findViewById(R.id.public_link_text);
		mCopyLinkButton = (Button) view.findViewById(R.id.copy_link_button);
		mCopyLinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies whatever link text is currently displayed, which is set when link
				// generation succeeds.
				String publicLink = mPublicLinkText.getText().toString();
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Journal Entry Link", publicLink);
				clipboard.setPrimaryClip(clip);
			}
		});

		mDisableLinkButton = (Button) view.findViewById(R.id.disable_link_button);
		mDisableLinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.disabling_link), true);
				startDisablePublicLink();
			}
		});

		TextView cancel = (TextView) view.findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});

		// The view is attached after create() with zero spacing, so the custom layout fills the
		// dialog edge to edge.
		mDialog = alert.create();
		mDialog.setView(view, 0, 0, 0, 0);
		mDialog.show();
	}

	protected void showTags() {
		// Tags are a pro feature. Other users go to the upgrade flow at page 6.
		if(!((TalteriaApplication) getActivity().getApplication()).isUserPro()) {
			Intent intent = new Intent(getActivity(), UpgradeFlowActivity.class);
			intent.putExtra("source", "tags");
			intent.putExtra("page", 6);
			startActivity(intent);
		} else {
			// The save is forced, so even a blank new entry has a row for its tags.
			if(mRowId == -1) {
				saveState(true);
			}

			((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
			mProgressDialog = ProgressDialog.show(getActivity(), "" , getActivity().getResources().getString(R.string.loading));

			Intent tagIntent = new Intent(getActivity(), EntryTagsActivity.class);
			tagIntent.putExtra("referrer", getActivity().getLocalClassName());
			tagIntent.putExtra("entryId", mRowId);
			tagIntent.putExtra("journalId", mLocalJournalId);
			// Started from the activity with request code 6, so the result is handled there. The
			// loading dialog is dismissed by onPause.
			getActivity().startActivityForResult(tagIntent, EntriesActivity.ACTIVITY_VIEW_TAGS);
		}
	}

	/**
	 * Scales the image to at most 800 px per side, saves it, and adds a photo row placed after the
	 * current thumbnails, so the position is count + 1. It then shows the photo in the strip. A
	 * missing source shows a toast and adds nothing.
	 */
	protected void savePhoto(Uri selectedImage) {
		if(mRowId == -1)
			saveState(true);
		
		final String newFname = "talteria_" + new Date().getTime() + ".jpg";
		try {
			int maxSide = 800;
			Bitmap scaleb = Utils.decodeSampledBitmapFromUri(selectedImage, getActivity().getContentResolver(), maxSide, maxSide);

			Utils.saveImage(scaleb, newFname, getActivity());

			long newId = mDbHelper.createPhoto(mRowId, mRemoteId, newFname, newFname, mGallery.numPhotos() + 1, mLocalJournalId);
			addPhoto(newId, newFname);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.problem_saving_photo, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Serializable lets both values be stored even when they are null.
		outState.putSerializable("entryId", mRowId);
		outState.putSerializable("currentPhotoPath", mCurrentPhotoPath);
	}

	/**
	 * Swaps in the downloaded thumbnail path for the matching gallery photo. A broadcast without
	 * "photoId" passes -1.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			long photoId = intent.getLongExtra("photoId", -1);

			mGallery.updatePath(photoId, path);
		}
	};

	/**
	 * Reloads the fields after a sync, so server changes appear. It skips once after a timed
	 * autosave, and it also skips for an unsaved entry, after the editor is destroyed, or when the
	 * fragment is detached.
	 */
	private BroadcastReceiver mSyncCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mIgnoreNextSyncRefresh) {
				mIgnoreNextSyncRefresh = false;
				return;
			}

			if (mRowId == null || mRowId == -1 || mEditor == null || !isAdded())
				return;

			startPopulateFields();
		}
	};

	/**
	 * Records this entry and journal as the last opened. The timer is cancelled before the
	 * unforced save so it cannot fire alongside it. Any leftover progress dialog is then
	 * dismissed.
	 */
	@Override
	public void onPause() {
		((TalteriaApplication) getActivity().getApplication()).setLastEntryId(mRowId);
		((TalteriaApplication) getActivity().getApplication()).setLastJournalId(mLocalJournalId);
		super.onPause();

		if (mTimer != null)
			mTimer.cancel();

		saveState(false);

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Each resume creates a fresh timer, because a cancelled Timer cannot be reused. The first run
	 * comes after 60 s and then every 60 s.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Autosave every minute; the sync this triggers should not reload the fields
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread. The save must hop to the UI thread
				// because it reads views, and it is skipped once the fragment has no activity.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set before saveState so the sync it queues is ignored. The delayed
							// reset covers the case where no broadcast arrives within ten seconds.
							mIgnoreNextSyncRefresh = true;
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mIgnoreNextSyncRefresh = false;
								}
							}, 10000);

							saveState(false);
						}
					});
				}
			}
		}, 1000 * 60, 1000 * 60);
	}

	/**
	 * After the WebView is destroyed, mEditor is nulled. Later populate callbacks and the sync
	 * receiver check for null and return.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSyncCompletedReceiver);
		super.onDestroy();

		if (mDbHelper != null) {
			mDbHelper.close();
		}

		mEditor.destroy();
		mEditor = null;
		System.gc();
	}

	/**
	 * Save that always queues a sync afterwards.
	 */
	protected boolean saveState(boolean force) {
		return saveState(force, true);
	}

	/**
	 * Writes the title and normalised body to the database. It returns false, and writes nothing,
	 * only when force is false and both title and body are empty. A forced save of an empty entry
	 * stores the title "Untitled". It creates a row when mRowId is -1 and updates otherwise, then
	 * stamps the journal and queues a sync if asked.
	 */
	protected boolean saveState(boolean force, boolean shouldSync) {

		String title = mTitleText.getText().toString();
		String html = getBodyText();
		if (html == null)
			html = "";

		org.jsoup.nodes.Document bodyDoc = Jsoup.parseBodyFragment(html);
		// Pretty printing is off so the saved HTML is not reformatted with added whitespace.
		Document.OutputSettings outputSettings = new Document.OutputSettings().prettyPrint(false);
		bodyDoc.outputSettings(outputSettings);

		// Remove font tags and replace with a span
		for (org.jsoup.nodes.Element font : bodyDoc.select("font")) {
			// Each font element becomes a span with an inline color style taken from its color
			// attribute. Only the text is kept, so markup nested inside the font element is
			// dropped.
			org.jsoup.nodes.Element mSpan = new org.jsoup.nodes.Element(Tag.valueOf("span"), "");
			mSpan.attr("style", "color:" + font.attr("color"));
			mSpan.text(font.text());
			font.replaceWith(mSpan);
		}

		// Convert existing inline images to remote image src
		for (org.jsoup.nodes.Element img : bodyDoc.select("img")) {
			String imgPath = img.attr("src");

			// Sources already on either remote host are left as they are. Anything else is treated
			// as a local file path.
			if(!imgPath.startsWith("https://storage.journal.example/g/") && !imgPath.startsWith("https://s3.amazonaws.com")) {
				String remotePath = ((TalteriaApplication) getActivity().getApplication()).getRemoteImagePathFromInlineImageMap(imgPath);
				if (remotePath == null) {
					// Without a mapping, the remote URL is built from the user id and the last
					// path segment: a src ending in "/talteria_1.jpg" becomes the remote
					// ".../photos/big/talteria_1.jpg". The pair is also recorded for later loads.
					String fname = imgPath.substring(imgPath.lastIndexOf('/') + 1);

					remotePath = "https://s3.amazonaws.com/photos.journal.example/" + ((TalteriaApplication) getActivity().getApplication()).getRemoteUserId() + "/photos/big/" + fname;
					((TalteriaApplication) getActivity().getApplication()).addToInlineImageMap(remotePath, imgPath);

				}
				img.attr("src", remotePath);
			}
		}

		// Aligned divs become paragraphs that keep the existing style
		for (org.jsoup.nodes.Element div : bodyDoc.getElementsByAttributeValueContaining("style", "text-align")) {
			// The attribute search matches any element with text-align in its style. Only div
			// elements are turned into p, keeping the style and the text but not the child markup.
			if (!"div".equalsIgnoreCase(div.tagName()))
				continue;

			org.jsoup.nodes.Element mP = new org.jsoup.nodes.Element(Tag.valueOf("p"), "");
			mP.attr("style", div.attr("style"));
			mP.text(div.text());
			div.replaceWith(mP);
		}

		html = bodyDoc.body().html();

		// Goes ahead when force is true, or when either the title or the HTML is non-empty.
		if (!(!force && title.length() <= 0 && html.length() <= 0)) {
			if (title.length() == 0 && html.length() == 0) {
				title = "Untitled";
			}
			if (mRowId == -1) {
				long rowId = mDbHelper.createEntry(title, html, mRemoteJournalId, mLocalJournalId);
				// A positive id means the insert succeeded. The fragment adopts the id, and the
				// editor is reset to the normalised HTML just stored.
				if(rowId > 0) {
					mRowId = rowId;
					((TalteriaApplication) getActivity().getApplication()).trackMixpanelEvent("New Entry");
					mEditor.setHtml(html);
				}
				((TalteriaApplication) getActivity().getApplication()).setScrollToEntriesTop(true);
			} else {
				mDbHelper.updateEntry(mRowId, mLocalJournalId , title, html, false, false);
			}

			mDbHelper.updateJournalLastUpdated(mLocalJournalId);
			if (shouldSync) SyncWorker.enqueue((TalteriaApplication) getActivity().getApplication(), false);
			return true;
		}

		return false;
	}

	protected EditText getTitle() {
		return mTitleText;
	}

	protected String getTitleText() {
		return mTitleText.getText().toString();
	}

	protected RichEditor getBody() {
		return mEditor;
	}

	protected String getBodyText() {
		return mEditor.getHtml();
	}

	protected void setAppendIndex(int append_index) {
		mAppendIndex = append_index;
	}

	protected long getDialogPhotoId() {
		return mDialogPhotoId;
	}

	private EntryService entryService;
	/**
	 * Created on first use and then reused.
	 */
	private EntryService getEntryService() {
		if (entryService == null) {
			entryService = RetrofitFactory.getInstance().create(EntryService.class);
		}

		return entryService;
	}

	/**
	 * Runs the call synchronously on the calling thread, so it must be called off the UI thread. A
	 * non-success status or a missing body raises TalteriaException. The body is read as a string and
	 * always closed.
	 */
	private String executeEntryRequest(Call<ResponseBody> call) throws IOException, TalteriaException {
		Response<ResponseBody> response = call.execute();
		ResponseBody body = response.body();
		if (!response.isSuccessful() || body == null) {
			throw new TalteriaException();
		}

		try {
			return body.string();
		} finally {
			body.close();
		}
	}

	/**
	 * Blocking request that creates or returns the entry's public link. On success it stores the
	 * link, writes the returned entry JSON into the local database and sets the success flag. Any
	 * network, status or JSON failure only sets the error text.
	 */
	public void fetchPublicLink() {
		try {
			String response = executeEntryRequest(getEntryService().fetchPublicLink(mRemoteJournalId, mRemoteId));
			JSONObject json = new JSONObject(response);
			JSONObject data = json.getJSONObject("entry");
			mPublicLink = data.getString("public_link_url");
			mDbHelper.insertOrUpdateRemoteEntryFromJson(data, mRemoteJournalId, mLocalJournalId);
			mPublicLinkSuccess = true;
		} catch (TalteriaException | JSONException | IOException e) {
			mPublicLinkErrorMsg = getActivity().getString(R.string.problem_sharing_entry);
		}
	}

	/**
	 * Blocking request that turns off the public link. On success it writes the returned entry
	 * JSON locally and sets the success flag. Failures only set the error text.
	 */
	public void disablePublicLink() {
		try {
			String response = executeEntryRequest(getEntryService().disablePublicLink(mRemoteJournalId, mRemoteId));
			JSONObject json = new JSONObject(response);
			JSONObject data = json.getJSONObject("entry");
			mDbHelper.insertOrUpdateRemoteEntryFromJson(data, mRemoteJournalId, mLocalJournalId);
			mDisableLinkSuccess = true;

		} catch (TalteriaException | JSONException | IOException e) {
			mDisableLinkErrorMsg = getActivity().getString(R.string.problem_sharing_entry);
		}
	}
	/**
	 * Gets a public link in the background. When offline it fails at once. When the local row is
	 * already marked public it reuses the stored link without a network call; otherwise it asks
	 * the server. On success the UI callback reveals the link row, and errors are shown as
	 * HTML-formatted toasts.
	 */
	private void startGetPublicLink() {
		// Reset so a success from an earlier run cannot be mistaken for this one.
		mPublicLinkSuccess = false;
		BackgroundExecutor.run(() -> {
			if (!Utils.isOnline(getActivity()))
				return BackgroundExecutor.Result.error(getActivity().getString(R.string.entry_share_offline));

			Cursor entryCursor = mDbHelper.fetchEntry(mRowId);
			try {
				if (entryCursor.getInt(entryCursor.getColumnIndex("publik")) > 0) {
					mPublicLink = entryCursor.getString(entryCursor.getColumnIndex("public_link"));
					mPublicLinkSuccess = true;
				} else {
					fetchPublicLink();
				}
			} finally {
				entryCursor.close();
			}

			if (mPublicLinkSuccess) return BackgroundExecutor.Result.success(true);
			String errorMessage = mPublicLinkErrorMsg != null ? mPublicLinkErrorMsg : getActivity().getString(R.string.problem_sharing_entry);
			return BackgroundExecutor.Result.error(errorMessage);
		}, new BackgroundExecutor.Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				mPublicLinkDisplay.setVisibility(View.VISIBLE);
				mPublicLinkText.setText(mPublicLink);

				Toast.makeText(getActivity(), R.string.entry_is_now_public, Toast.LENGTH_LONG).show();

				try {
					JSONObject mixpanelProperties = new JSONObject();
					mixpanelProperties.put("type", "public_link");
					((TalteriaApplication) getActivity().getApplication()).trackMixpanelEvent("Entry Shared", mixpanelProperties);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String errorMessage) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				Toast.makeText(getActivity(), Html.fromHtml(errorMessage), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Disables the public link in the background. It fails fast when offline. On success it closes
	 * the share dialog and shows a confirmation; otherwise it shows the error text.
	 */
	private void startDisablePublicLink() {
		mDisableLinkSuccess = false;
		BackgroundExecutor.run(() -> {
			if (!Utils.isOnline(getActivity()))
				return BackgroundExecutor.Result.error(getActivity().getString(R.string.disable_public_link_offline));

			disablePublicLink();

			if (mDisableLinkSuccess) return BackgroundExecutor.Result.success(true);
			String errorMessage = mDisableLinkErrorMsg != null ? mDisableLinkErrorMsg : getActivity().getString(R.string.problem_sharing_entry);
			return BackgroundExecutor.Result.error(errorMessage);
		}, new BackgroundExecutor.Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				mDialog.dismiss();

				Toast.makeText(getActivity(), R.string.public_link_removed, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(String errorMessage) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				Toast.makeText(getActivity(), Html.fromHtml(errorMessage), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Immutable bundle of everything the background load reads. Views and fields are only set from
	 * it in the main-thread callback.
	 */
	private static final class PopulateResult {
		private final String title;
		private final String fullEntryBody;
		private final String createdDate;
		private final ArrayList<String> remotePhotos;
		private final long appendIndex;
		private final long remoteId;
		private final boolean isReadOnly;
		private final boolean isSubmitted;
		private final boolean isReceived;
		private final long createdMillis;

		private PopulateResult(String title, String fullEntryBody, String createdDate, ArrayList<String> remotePhotos, long appendIndex, long remoteId, boolean isReadOnly, boolean isSubmitted, boolean isReceived, long createdMillis) {
			this.title = title;
			this.fullEntryBody = fullEntryBody;
			this.createdDate = createdDate;
			this.remotePhotos = remotePhotos;
			this.appendIndex = appendIndex;
			this.remoteId = remoteId;
			this.isReadOnly = isReadOnly;
			this.isSubmitted = isSubmitted;
			this.isReceived = isReceived;
			this.createdMillis = createdMillis;
		}
	}

	/**
	 * Downloads a remote inline image into the local image directory. It then maps the remote URL
	 * to the local path, so the next population and save can translate it. The query string is
	 * dropped from the file name: ".../photos/a.jpg?x=1" becomes "a.jpg". Both callbacks do
	 * nothing, so the editor shows the image only after a later reload.
	 */
	private void startFetchRemotePhoto(String remotePath) {
		BackgroundExecutor.run(() -> {
			if (!Utils.isOnline(mActivity)) return BackgroundExecutor.Result.error("offline");
			try {
				String fname;
				// Remove any query string params when crafting a local file name
				if (remotePath.contains("?")) {
					fname = remotePath.substring(remotePath.lastIndexOf('/', remotePath.indexOf('?')) + 1, remotePath.indexOf('?'));
				} else {
					fname = remotePath.substring(remotePath.lastIndexOf('/') + 1);
				}

				if (!Utils.downloadImageToFile(remotePath, fname, getActivity())) {
					return BackgroundExecutor.Result.error("download_failed");
				}

				((TalteriaApplication) getActivity().getApplication()).addToInlineImageMap(remotePath, Utils.getImagePath(mContext) + "/" + fname);
			} catch (Exception e) {
				return BackgroundExecutor.Result.error(e.getMessage());
			}

			return BackgroundExecutor.Result.success(true);
		}, new BackgroundExecutor.Callback<Boolean>() {
			@Override
			public void onError(String errorMessage) {
			}

			@Override
			public void onSuccess(Boolean result) {
			}
		});
	}

	/**
	 * Loads the entry on a background thread and applies it on the UI thread. A stored entry gets
	 * its opened-at time updated and its row read. A new entry (-1) gets blank text and the
	 * current time. The callback fills the fields, rebuilds or clears the photo strip, and starts
	 * downloads for inline images without a local copy.
	 */
	private void startPopulateFields() {
		BackgroundExecutor.run(() -> {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

			String title;
			String fullEntryBody;
			String createdDate;
			ArrayList<String> remotePhotos = new ArrayList<>();
			long appendIndex;
			long remoteId;
			boolean isReadOnly;
			boolean isSubmitted;
			boolean isReceived;
			long createdMillis;

			if (mRowId != -1) {
				mDbHelper.updateEntryOpenedAt(mRowId);
				Cursor entryCursor = mDbHelper.fetchEntry(mRowId);
				title = entryCursor.getString(entryCursor.getColumnIndexOrThrow("title"));
				appendIndex = entryCursor.getLong(entryCursor.getColumnIndexOrThrow("appendIndex"));

				// A stored append index is cleared in the database, and the local value drops to
				// 0.
				if (appendIndex > 0) {
					mDbHelper.clearAppendIndex(mRowId);
					appendIndex = 0;
				}

				String body = entryCursor.getString(entryCursor.getColumnIndexOrThrow("editBody"));
				long bodyLength = body.length();
				// Clamps the index to the body length: an index of 500 with a 120-character body
				// becomes 120.
				if (appendIndex > bodyLength) appendIndex = bodyLength;

				org.jsoup.nodes.Document bodyDoc = Jsoup.parseBodyFragment(body);
				Document.OutputSettings outputSettings = new Document.OutputSettings().prettyPrint(false);
				bodyDoc.outputSettings(outputSettings);

				for (org.jsoup.nodes.Element img : bodyDoc.select("img")) {
					String src = img.attr("src");
					// Only allowed remote URLs are rewritten, using the local path mapped to them.
					if (Utils.isAllowedRemoteImageUrl(src)) {
						String localPath = ((TalteriaApplication) getActivity().getApplication()).getImagePathFromInlineImageMap(src);
						img.attr("src", localPath);
						// No local copy is mapped yet, so it has to be downloaded
						if (src.equals(localPath)) {
							// The map handed back the same string, so no local file is known yet
							// and a download is queued after the UI is updated.
							remotePhotos.add(src);
						}
					}
				}

				fullEntryBody = bodyDoc.body().html();
				createdMillis = entryCursor.getLong(entryCursor.getColumnIndexOrThrow("created"));
				createdDate = dateFormat.format(createdMillis);
				remoteId = entryCursor.getLong(entryCursor.getColumnIndexOrThrow("remoteId"));
				isReadOnly = entryCursor.getInt(entryCursor.getColumnIndexOrThrow("read_only")) > 0;
				isSubmitted = entryCursor.getInt(entryCursor.getColumnIndexOrThrow("is_submitted")) > 0;
				isReceived = entryCursor.getInt(entryCursor.getColumnIndexOrThrow("is_received")) > 0;

				if (entryCursor != null && !entryCursor.isClosed())
					entryCursor.close();

				// The link flag is read once and then reset, so only the first view after such a
				// link reports true.
				boolean fromLgLink = ((TalteriaApplication) mActivity.getApplication()).isFromLgLink();
				if (fromLgLink) {
					((TalteriaApplication) mActivity.getApplication()).setFromLgLink(false);
				}

				try {
					JSONObject mixpanelProperties = new JSONObject();
					mixpanelProperties.put("from_lg_link", fromLgLink);
					((TalteriaApplication) mActivity.getApplication()).trackMixpanelEvent("Entry Viewed", mixpanelProperties);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				title = "";
				fullEntryBody = "";
				createdMillis = System.currentTimeMillis();
				createdDate = dateFormat.format(createdMillis);
				appendIndex = 0;
				remoteId = 0;
				isReadOnly = false;
				isSubmitted = false;
				isReceived = false;
			}

			return BackgroundExecutor.Result.success(new PopulateResult(title, fullEntryBody, createdDate, remotePhotos, appendIndex, remoteId, isReadOnly, isSubmitted, isReceived, createdMillis));
		}, new BackgroundExecutor.Callback<PopulateResult>() {
			@Override
			public void onSuccess(PopulateResult result) {
				// The fragment was destroyed while loading, so there are no views left to fill.
				if (mEditor == null) return;

				mTitleText.setText(result.title);
				mEditor.setHtml(result.fullEntryBody);
				mCreatedDate.setText(result.createdDate);
				mAppendIndex = result.appendIndex;
				mRemoteId = result.remoteId;
				mIsReadOnly = result.isReadOnly;
				mIsSubmitted = result.isSubmitted;
				mIsReceived = result.isReceived;
				mCreatedValue.setTimeInMillis(result.createdMillis);
				mTitleLength = result.title.length();
				mBodyLength = result.fullEntryBody.length();

				// A new entry gets an empty, collapsed strip. A stored entry reloads its photos
				// from the database.
				if (mRowId == -1) {
					mGallery.clearPhotos();
					mGallery.setVisibility(View.GONE);
					LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGalleryWrapper.getLayoutParams();
					l.height = (int) (10 * mScale + 0.5f);
					mGalleryWrapper.setLayoutParams(l);
				} else {
					loadPhotos(mRowId);
				}

				// Downloads start only now, on the UI thread, one background task per missing
				// image.
				for (String remotePhoto : result.remotePhotos) {
					startFetchRemotePhoto(remotePhoto);
				}
			}

			@Override
			public void onError(String errorMessage) {
				Toast.makeText(getActivity(), Html.fromHtml(errorMessage), Toast.LENGTH_LONG).show();
			}
		});
	}
}
