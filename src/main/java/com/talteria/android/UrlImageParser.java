/*
 * Fills images in rich text as they load, for Html.ImageGetter. getDrawable hands back an empty
 * UrlDrawable at once and starts a background fetch. The fetch maps the URL to a local file
 * through the application's inline image map, downloading and recording the file first when there
 * is none, then decodes the file and sizes it to the container width. When offline with no local
 * copy, a bundled resource image is used instead. On success the callback fills the placeholder's
 * bounds and inner drawable, redraws the container and grows its height by the image height.
 */
package com.talteria.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.talteria.android.concurrent.BackgroundExecutor;

public class UrlImageParser implements Html.ImageGetter {

    /**
     * Cast to Activity, and its application to TalteriaApplication, on every fetch, so it must be
     * an Activity of that application.
     */
    Context context;
    /**
     * Text view that shows the images; its width sets the image size and its height grows by each
     * loaded image.
     */
    DroidWriterEditText container;

    public UrlImageParser(DroidWriterEditText target, Context context) {

        this.context = context;
        this.container = target;
    }

    @Override
    public Drawable getDrawable(String url) {
        // Returned before any image is known; the callback later sets its bounds and inner
        // drawable.
        UrlDrawable urlDrawable = new UrlDrawable();
        // The width is read here, on the calling thread, and carried into the background work.
        startImageFetch(url, urlDrawable, container.getWidth());
        return urlDrawable;
    }

    /**
     * Carries the sized drawable and its width and height from the background work to the
     * callback.
     */
    private static final class ImageResult {
        final Drawable drawable;
        final int width;
        final int height;

        ImageResult(Drawable drawable, int width, int height) {
            this.drawable = drawable;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Each fetch keeps its size in its own locals and drawable bounds, so fetches running at once
     * for several images do not mix their sizes.
     */
    private void startImageFetch(final String url, final UrlDrawable urlDrawable, final int containerWidth) {
        BackgroundExecutor.run(() -> {
            String imagePath = ((TalteriaApplication) ((Activity) context).getApplication()).getImagePathFromInlineImageMap(url);
            // A mapped path differing from the URL means a downloaded copy is already on file, so
            // no download is needed.
            boolean local = !imagePath.equals(url);

            // Offline with no local copy: the bundled pro_flag drawable stands in, sized by the
            // same rule fetchDrawable uses.
            if (!Utils.isOnline(context) && !local) {
                Drawable offlineOnly = context.getResources().getDrawable(R.drawable.pro_flag);
                int imageWidth = containerWidth;
                int imageHeight;
                // Narrower than the container keeps its natural size; otherwise it is scaled to
                // the container width with its aspect kept, e.g. container 300 and image 600x400
                // give 300x200.
                if (offlineOnly.getIntrinsicWidth() < imageWidth) {
                    imageWidth = offlineOnly.getIntrinsicWidth();
                    imageHeight = offlineOnly.getIntrinsicHeight();
                } else {
                    imageHeight = (imageWidth * offlineOnly.getIntrinsicHeight()) / offlineOnly.getIntrinsicWidth();
                }
                offlineOnly.setBounds(0, 0, imageWidth, imageHeight);
                return BackgroundExecutor.Result.success(new ImageResult(offlineOnly, imageWidth, imageHeight));
            }

            Drawable drawable = fetchDrawable(imagePath, local, containerWidth);
            // Null means the download failed or threw; onError does nothing, so the placeholder
            // stays empty.
            if (drawable == null) {
                return BackgroundExecutor.Result.error("fetch_failed");
            }
            return BackgroundExecutor.Result.success(new ImageResult(drawable, drawable.getBounds().width(), drawable.getBounds().height()));
        }, new BackgroundExecutor.Callback<ImageResult>() {
            @Override
            public void onSuccess(ImageResult result) {
                // Bounds go on the placeholder that Html already holds, so redrawing the container
                // shows the image in place.
                urlDrawable.setBounds(0, 0, result.width, result.height);
                urlDrawable.drawable = result.drawable;
                container.invalidate();
                // Each loaded image adds its own height, so several images grow the view once
                // each.
                container.setHeight(container.getHeight() + result.height);
                container.setEllipsize(null);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /***
     * Get the Drawable from URL Path
     ***/
    public Drawable fetchDrawable(String urlString, boolean local, int containerWidth) {
        // Downloads a remote image to a file and records it in the inline image map, then decodes
        // the local file and returns a BitmapDrawable with bounds set; null on failure.
        int imageWidth = containerWidth;
        int imageHeight;
        if (!local) {
            try {
                String fname;
                if (urlString.contains("?")) {
                    // The file name is the last path segment with any query string dropped, e.g.
                    // "a/b/pic.jpg?x=1/2" gives "pic.jpg": the last slash before the query, which
                    // may hold slashes of its own.
                    fname = urlString.substring(urlString.lastIndexOf("/", urlString.indexOf("?")) + 1, urlString.indexOf("?"));
                } else {
                    fname = urlString.substring(urlString.lastIndexOf("/") + 1);
                }
                // A failed download gives null, leaving the map unchanged.
                if (!Utils.downloadImageToFile(urlString, fname, context)) {
                    return null;
                }

                ((TalteriaApplication) ((Activity) context).getApplication()).addToInlineImageMap(urlString, Utils.getImagePath(context) + "/" + fname);

                // Re-reads the map, so urlString becomes the local path recorded just above and
                // the decode below reads the file.
                urlString = ((TalteriaApplication) ((Activity) context).getApplication()).getImagePathFromInlineImageMap(urlString);
            } catch (Exception e) {
                // Any exception in the download or map steps is logged and turned into null.
                Log.v("TEST", e.getMessage());
                return null;
            }
        }

        // always decode from local file, no matter if we downloaded or it was already local

        Bitmap bm = Utils.decodeSampledBitmapFromFile(urlString, 800, 800);
        Drawable drawable = new BitmapDrawable( Resources.getSystem() ,  bm);
        // The width used from here is the container's current width, not the containerWidth
        // argument.
        imageWidth = container.getWidth();

        // Example with container width 500: a 200x100 bitmap keeps 200x100; a 1000x800 bitmap
        // becomes 500x400.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicWidth() < imageWidth) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        } else {
            // An intrinsic width of 0, or -1 when there is no bitmap, means the bitmap did not
            // decode; a fixed 400x400 box is used and the division below is avoided.
            if (drawable.getIntrinsicWidth() <= 0) {
                imageHeight = 400;
                imageWidth = 400;
            } else {
                imageHeight = (imageWidth * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
            }
        }
        drawable.setBounds(0, 0, imageWidth, imageHeight);
        return drawable;
    }
}
