/*
 * Rounds the top corners of each bitmap Glide loads by delegating to
 * Utils.getRoundTopCornersBitmap with a fixed radius. Equality, hash and disk-cache key combine
 * this class's identifier with the radius, so each radius gets its own cache entries.
 */
package com.talteria.android.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.talteria.android.Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Custom Glide transformation that rounds the top corners while leaving
 * the bottom corners square.
 */
public class RoundTopCornersTransformation extends BitmapTransformation {

    /**
     * Distinct from the right-corner identifier, so top and right rounding with the same radius
     * never share a cache key.
     */
    private static final String ID = "com.talteria.android.glide.RoundTopCornersTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

    private final int radius;

    public RoundTopCornersTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool,
                               Bitmap toTransform,
                               int outWidth,
                               int outHeight) {
        // Only the source bitmap and radius shape the output; the pool and target size go unused.
        return Utils.getRoundTopCornersBitmap(toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RoundTopCornersTransformation) {
            RoundTopCornersTransformation other = (RoundTopCornersTransformation) o;
            return radius == other.radius;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hash stays consistent with equals, which compares radius alone; radius 4 adds 124.
        return ID.hashCode() + (radius * 31);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius is appended as four big-endian bytes, for example 00 00 00 04 for radius 4.
        messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(radius).array());
    }
}
