/*
 * Loads each typeface once per asset path and keeps it in a static map for the process. Get is
 * synchronized, so concurrent callers never load the same asset twice.
 */
package com.taltabex.common.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The app's typefaces, loaded once from assets/fonts.
 */
public class Font {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    private static synchronized Typeface Get(Context context, String asset) {
        Typeface typeface = cache.get(asset);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (RuntimeException e) {
                // A failed load is cached as Typeface.DEFAULT, so a missing asset is not retried
                // and callers still get a usable typeface.
                typeface = Typeface.DEFAULT;
            }
            cache.put(asset, typeface);
        }
        return typeface;
    }

    /** The icon font. */
    public static Typeface Awesome(Context context) {
        return Get(context, "fonts/fontawesome.ttf");
    }

    public static Typeface Montserrat(Context context) {
        return Get(context, "fonts/montserrat.ttf");
    }

    public static Typeface MontserratNew(Context context) {
        // Returns the same asset and the same cached object as Montserrat.
        return Montserrat(context);
    }

    /** The community's icon font. */
    public static Typeface Songtree(Context context) {
        return Get(context, "fonts/songtree.ttf");
    }
}
