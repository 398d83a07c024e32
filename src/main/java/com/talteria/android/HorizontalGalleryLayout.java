/*
 * Two insertion-ordered maps keyed by photo id hold each thumbnail's path and view. add, remove,
 * updatePath and clearPhotos change both maps and the inner strip together, and numPhotos and
 * isEmpty count from the path map. Images are drawn with Glide tied to this view, after
 * Utils.resolveLocalImageFile turns the stored value into a file. The tap and long-press handlers
 * find the enclosing EntryEdit fragment only when they fire.
 */
package com.talteria.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entry's photo strip: a horizontally scrolling row of square thumbnails, one per photo id.
 * A local file name is shown from the image directory; a remote URL shows a grey placeholder
 * until updatePath gives the downloaded thumbnail. A tap opens the photo through the hosting
 * EntryEdit; a long press highlights the thumbnail and asks EntryEdit to confirm its removal.
 */
public class HorizontalGalleryLayout extends HorizontalScrollView {

    /**
     * Set as the thumbnail's background; the padding around the image shows it as a frame.
     */
    private static final int HIGHLIGHT_COLOR = 0xFF33B5E5;

    /**
     * HorizontalScrollView takes only one direct child, so the thumbnails go into this strip.
     */
    private final LinearLayout mStrip;
    private final Map<Long, String> mPaths = new LinkedHashMap<Long, String>();
    private final Map<Long, ImageView> mViews = new LinkedHashMap<Long, ImageView>();

    public HorizontalGalleryLayout(Context context) {
        this(context, null);
    }

    public HorizontalGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void add(final long photoId, String path) {
        float scale = getResources().getDisplayMetrics().density;
        // The dp values are turned into pixels and rounded. At density 2.0 this gives 130 px for
        // the size (65 × 2 + 0.5), 10 px for the margin and 4 px for the border.
        int size = (int) (65 * scale + 0.5f);
        int margin = (int) (5 * scale + 0.5f);
        int border = (int) (2 * scale + 0.5f);

        ImageView thumb = new ImageView(getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setPadding(border, border, border, border);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        // There is no right margin, so neighbouring thumbnails are separated only by the next
        // one's left margin.
        lp.setMargins(margin, margin, 0, margin);
        thumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // findFragment walks up from this view to the fragment whose view contains it. The
                // assignment requires that fragment to be an EntryEdit.
                EntryEdit entry = FragmentManager.findFragment(HorizontalGalleryLayout.this);
                entry.viewLargePhoto(photoId);
            }
        });
        thumb.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EntryEdit entry = FragmentManager.findFragment(HorizontalGalleryLayout.this);
                // The highlight stays until removeHighlight(photoId) makes the background
                // transparent again.
                v.setBackgroundColor(HIGHLIGHT_COLOR);
                entry.confirmDeletePhoto(photoId);
                return true;
            }
        });
        mStrip.addView(thumb, lp);
        mPaths.put(photoId, path);
        mViews.put(photoId, thumb);
        showImage(thumb, path);
    }

    /** Removes the photo's thumbnail and returns the path it showed, or null if it is not here. */
    public String remove(long photoId) {
        ImageView thumb = mViews.remove(photoId);
        if (thumb != null) {
            mStrip.removeView(thumb);
        }
        // The path is removed and returned even when no view was tracked for the id.
        return mPaths.remove(photoId);
    }

    public void updatePath(long photoId, String path) {
        ImageView thumb = mViews.get(photoId);
        if (thumb == null) {
            // An id that is not shown is ignored, so a download that finishes after its photo was
            // removed does not bring it back.
            return;
        }
        mPaths.put(photoId, path);
        showImage(thumb, path);
    }

    public void removeHighlight(long photoId) {
        ImageView thumb = mViews.get(photoId);
        if (thumb != null) {
            thumb.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void clearPhotos() {
        mStrip.removeAllViews();
        mPaths.clear();
        mViews.clear();
    }

    public int numPhotos() {
        return mPaths.size();
    }

    public boolean isEmpty() {
        return mPaths.isEmpty();
    }

    private void showImage(ImageView thumb, String path) {
        ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
        // A remote URL resolves to null and shows only the placeholder; once updatePath passes a
        // local name, the file loads.
        File file = Utils.resolveLocalImageFile(getContext(), path);
        if (file != null && file.exists()) {
            Glide.with(this).load(file).placeholder(placeholder).centerCrop().into(thumb);
        } else {
            // Clearing cancels any earlier Glide request for this view, so a late result cannot
            // replace the placeholder.
            Glide.with(this).clear(thumb);
            thumb.setImageDrawable(placeholder);
        }
    }
}
