package com.talteria.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talteria.android.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Shared static helpers: local image storage, remote image downloads, sync on resume, the sync
 * notification and small formatting helpers.
 */
public class Utils {

    private static final String TAG = "Utils";

    // Image hosts the app's own URLs point at; anything else counts as untrusted.
    private static final String[] ALLOWED_IMAGE_HOSTS = {
            "s3.amazonaws.com", "cdn.journal-service.example", "storage.journal.example" };

    private static final String SYNC_CHANNEL_ID = "sync";
    private static final int SYNC_NOTIFICATION_ID = 12345;
    private static final String SYNC_TITLE = "Talteria Auto Sync";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // ---- Local image storage ----

    /**
     * The one flat directory that holds every local image, in app-specific external storage
     * (covered by the FileProvider). It is created if missing. When external storage is not
     * available, an "images" folder under the internal files directory is used.
     */
    public static String getImagePath(Context ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(ctx.getFilesDir(), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isSdWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes the bitmap as JPEG to getImagePath/fileName, replacing any file there. The bitmap is
     * not recycled. A null bitmap or a failed write gives false and leaves no file behind.
     */
    public static boolean saveImage(Bitmap bitmap, String fileName, Context ctx) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(getImagePath(ctx), fileName);
        boolean saved;
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveImage failed for " + fileName, e);
            saved = false;
        }
        if (!saved) {
            file.delete();
        }
        return saved;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same decode as decodeSampledBitmapFromFile, reading the content twice through the resolver.
     */
    public static Bitmap decodeSampledBitmapFromUri(Uri uri, ContentResolver cr, int reqWidth, int reqHeight)
            throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = cr.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = cr.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);
        return bitmap;
    }

    // Largest power of two that keeps the decoded image at least about reqWidth x reqHeight.
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Applies an ExifInterface orientation. NORMAL, UNDEFINED and unknown values give the same
     * bitmap back.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void deleteImage(String fileName, Context ctx) {
        File file = new File(getImagePath(ctx), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /** Deletes every file in the image directory. */
    public static void deletePhotoFiles(Context ctx) {
        File[] files = new File(getImagePath(ctx)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + srcPath + " -> " + dstPath, e);
            return false;
        }
    }

    /**
     * Maps a stored image value to its local file: null for null, empty or http(s) values; a
     * "file://" prefix is stripped; an absolute path is kept; any other value is a name inside
     * getImagePath. The file may not exist.
     */
    public static File resolveLocalImageFile(Context ctx, String nameOrPath) {
        if (nameOrPath == null || nameOrPath.length() == 0) {
            return null;
        }
        String lower = nameOrPath.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return null;
        }
        if (nameOrPath.startsWith("file://")) {
            nameOrPath = nameOrPath.substring("file://".length());
        }
        if (nameOrPath.startsWith("/")) {
            return new File(nameOrPath);
        }
        return new File(getImagePath(ctx), nameOrPath);
    }

    // ---- Remote images ----

    /**
     * True only for an http(s) URL whose host is one of the app's image hosts (or a sub-domain of
     * one), or the host of the server set by the "talteria.api" system property.
     */
    public static boolean isAllowedRemoteImageUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        for (String allowed : ALLOWED_IMAGE_HOSTS) {
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        String api = System.getProperty("talteria.api");
        if (api != null && api.length() > 0) {
            String apiHost = Uri.parse(api).getHost();
            return apiHost != null && host.equals(apiHost.toLowerCase(Locale.US));
        }
        return false;
    }

    /**
     * Downloads url into getImagePath/fileName. The body goes to a temporary file first and
     * replaces the target only if it decodes as an image, so no partial or broken file is left.
     * Runs on the caller's (background) thread.
     */
    public static boolean downloadImageToFile(String url, String fileName, Context ctx) {
        File dir = new File(getImagePath(ctx));
        File target = new File(dir, fileName);
        File part = new File(dir, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, "download failed, HTTP " + conn.getResponseCode() + " for " + url);
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copyStream(in, out);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(part.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w(TAG, "downloaded data is not an image: " + url);
                return false;
            }
            return part.renameTo(target);
        } catch (IOException e) {
            Log.e(TAG, "download failed for " + url, e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (part.exists()) {
                part.delete();
            }
        }
    }

    // ---- Network and sync ----

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs one AutoSyncTask for a screen that has just resumed: pre-execute on the main thread,
     * the sync on the background executor, post-execute (which calls the listener) back on the
     * main thread. Nothing runs while a sync or a poll is under way. When a screen turned
     * shouldSync off before moving to another screen of the app, this one sync is skipped and
     * shouldSync is turned back on.
     */
    public static void autoSyncOnResume(Context context, AsyncTaskCompleteListener<Boolean> listener) {
        TalteriaApplication app = listener.getApp();
        if (app.isPolling() || app.isAppSyncing()) {
            return;
        }
        if (!app.getShouldSync()) {
            app.setShouldSync(true);
            return;
        }
        final AutoSyncTask task = new AutoSyncTask(context, listener);
        task.onPreExecute();
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(task.doInBackground()),
                new BackgroundExecutor.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        task.onPostExecute(Boolean.TRUE.equals(result));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(TAG, "auto sync failed: " + errorMessage);
                        task.onPostExecute(false);
                    }
                });
    }

    /**
     * Keeps the local data of a formerly local user for the account just logged into. Such a
     * user never synced, so every row still has remote id 0 and counts as new. Clearing the last
     * sync time makes the next sync send everything as added, and every photo and every cover
     * with a local image is marked for upload.
     */
    public static void mergeJournals(Context ctx) {
        TalteriaApplication app = (TalteriaApplication) ctx.getApplicationContext();
        app.clearLastSyncTime();
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(ctx.getApplicationContext());
        db.open();
        Cursor photos = db.fetchAllPhotos();
        if (photos.moveToFirst()) {
            while (!photos.isAfterLast()) {
                db.markPhotoUploadIncomplete(photos.getLong(photos.getColumnIndexOrThrow("_id")));
                photos.moveToNext();
            }
        }
        photos.close();
        Cursor covers = db.fetchAllJournalCovers();
        if (covers.moveToFirst()) {
            while (!covers.isAfterLast()) {
                File coverFile = resolveLocalImageFile(ctx, covers.getString(covers.getColumnIndexOrThrow("normalUrl")));
                if (coverFile != null && coverFile.exists()) {
                    db.markJournalCoverPhotoUploadIncomplete(covers.getLong(covers.getColumnIndexOrThrow("_id")));
                }
                covers.moveToNext();
            }
        }
        covers.close();
        db.close();
    }

    public static void createSyncingNotificiation(Context ctx) {
        createSyncingNotificiation(ctx, SYNC_TITLE, ctx.getString(R.string.syncing));
    }

    /** Shows the ongoing "syncing" notification. */
    public static void createSyncingNotificiation(Context ctx, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, SYNC_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notifySync(ctx, builder);
    }

    public static void updateNotification(Context ctx, boolean success) {
        updateNotification(ctx, success, SYNC_TITLE, "There was a problem syncing your journals.");
    }

    /** Ends the syncing notification: removed on success, replaced by failureText otherwise. */
    public static void updateNotification(Context ctx, boolean success, String title, String failureText) {
        if (success) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(SYNC_NOTIFICATION_ID);
            }
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, SYNC_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_reminder)
                .setContentTitle(title)
                .setContentText(failureText)
                .setAutoCancel(true);
        notifySync(ctx, builder);
    }

    private static void notifySync(Context ctx, NotificationCompat.Builder builder) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SYNC_CHANNEL_ID, "Sync",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        try {
            nm.notify(SYNC_NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted: the sync runs without a notification.
            Log.w(TAG, "sync notification not shown", e);
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(resultCode) && !activity.isFinishing()) {
            Dialog dialog = availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            if (dialog != null) {
                dialog.show();
            }
        }
        return false;
    }

    // ---- Small helpers ----

    /**
     * Maps a referrer (an activity's getLocalClassName()) to its class; null or unknown values
     * give the journal list, the home screen.
     */
    public static Class<?> getReferringContext(String referrer) {
        if (referrer != null && referrer.length() > 0) {
            String pkg = "com.talteria.android.";
            try {
                Class<?> c = Class.forName(referrer.startsWith(pkg) ? referrer : pkg + referrer);
                if (Activity.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "unknown referrer " + referrer);
            }
        }
        return JournalListActivity.class;
    }

    /** 12-hour display of a time of day, e.g. "9:05 PM". */
    public static String formatTime(int hourOfDay, int minute) {
        int hour = hourOfDay % 12;
        if (hour == 0) {
            hour = 12;
        }
        return String.format(Locale.US, "%d:%02d %s", hour, minute, hourOfDay < 12 ? "AM" : "PM");
    }

    /** Lowercase hex SHA-1 of the UTF-8 bytes. */
    public static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the count on the badge layer (id ic_badge) of a layer-list menu icon; the badge is
     * hidden at 0.
     */
    public static void setBadgeCount(Context ctx, LayerDrawable icon, long count) {
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, new BadgeDrawable(ctx, count));
        icon.invalidateSelf();
    }

    /** A red circle with the count in white, in the top-right corner of its bounds. */
    static class BadgeDrawable extends Drawable {
        private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mTextRect = new Rect();
        private final String mCount;
        private final boolean mWillDraw;

        BadgeDrawable(Context ctx, long count) {
            mCount = Long.toString(count);
            mWillDraw = count > 0;
            mBadgePaint.setColor(Color.RED);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mTextPaint.setTextSize(10 * ctx.getResources().getDisplayMetrics().scaledDensity);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!mWillDraw) {
                return;
            }
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, mBadgePaint);
            mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);
            canvas.drawText(mCount, cx, cy + mTextRect.height() / 2f, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mBadgePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mBadgePaint.setColorFilter(colorFilter);
            mTextPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Copy with the top corners rounded by radius px and the bottom corners square. */
    public static Bitmap getRoundTopCornersBitmap(Bitmap source, int radius) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = shaderPaint(source);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        canvas.drawRect(0, radius, source.getWidth(), source.getHeight(), paint);
        return output;
    }

    /** Copy with the right corners rounded by radius px and the left corners square. */
    public static Bitmap getRoundRightCornersBitmap(Bitmap source, int radius) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = shaderPaint(source);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        canvas.drawRect(0, 0, source.getWidth() - radius, source.getHeight(), paint);
        return output;
    }

    private static Paint shaderPaint(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        return paint;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do with a stream already read
            }
        }
    }
}
