package com.taltabex.common;

import java.util.Random;

/**
 * The A/B test variant of this installation, drawn once and kept in the preferences.
 */
public class ABTesting {
    private static final String PREF_VARIANT = "abtesting_variant";
    private static final String[] VARIANTS = { "A", "B", "C" };

    public static String GetVariant() {
        String variant = PrefManager.LoadString(PREF_VARIANT);
        if (variant.isEmpty()) {
            variant = VARIANTS[new Random().nextInt(VARIANTS.length)];
            PrefManager.SaveString(PREF_VARIANT, variant);
        }
        return variant;
    }
}
