/*
 * Rounds only the right corners of each bitmap Glide loads, by passing it with a fixed radius to
 * Utils.getRoundRightCornersBitmap. Equality, hash and disk-cache key all come from the class
 * identifier plus that radius, so Glide caches each radius separately.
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
 * Glide transformation that rounds only the right corners of images using the shared
 * {@link Utils#getRoundRightCornersBitmap(Bitmap, int)} helper.
 */
public class RoundRightCornersTransformation extends BitmapTransformation {

    /**
     * Mixed into both hashCode and the disk cache key so these entries differ from other
     * transformations that use the same radius.
     */
    private static final String ID = "com.talteria.android.glide.RoundRightCornersTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

    private final int radius;

    public RoundRightCornersTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool,
                               Bitmap toTransform,
                               int outWidth,
                               int outHeight) {
        // The result depends only on the source bitmap and radius; the pool and requested size are
        // not read.
        return Utils.getRoundRightCornersBitmap(toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RoundRightCornersTransformation) {
            RoundRightCornersTransformation other = (RoundRightCornersTransformation) o;
            return radius == other.radius;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal radii give equal hashes, consistent with equals; radius 8 adds 248 to the
        // identifier hash.
        return ID.hashCode() + (radius * 31);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // ByteBuffer writes big-endian, so radius 8 adds the bytes 00 00 00 08 after the
        // identifier.
        messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(radius).array());
    }
}
