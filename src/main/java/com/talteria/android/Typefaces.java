/*
 * A process-wide cache, so each font asset is created once and every caller gets the same Typeface
 * object.
 */
package com.talteria.android;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts from assets/fonts, loaded once per name, e.g. get(ctx, "Roboto-Regular") loads
 * fonts/Roboto-Regular.ttf.
 */
public class Typefaces {

    private static final Map<String, Typeface> CACHE = new HashMap<String, Typeface>();

    public static Typeface get(Context ctx, String name) {
        // The lookup and the load both run under the map's lock, so concurrent first calls for one
        // name create it only once.
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name + ".ttf");
                CACHE.put(name, typeface);
            }
            return typeface;
        }
    }
}
