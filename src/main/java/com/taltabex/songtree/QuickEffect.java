/*
 * Lists the quick audio effect types, and forwards each type's per-track selection to native code.
 */
package com.taltabex.songtree;

import java.util.ArrayList;

public class QuickEffect {

    public enum Type {

        roomReverb,
        hallReverb,
        shortDelay,
        longDelay,
        chorus,
        flanger,
        phaser,
        compressor,
        tubeAmp,
        Count,

    }

    Type type;

    public static ArrayList<QuickEffect> effects;

    public QuickEffect(Type t) {

        type = t;

    }

    static public void Setup() {

        NativeCleanup();

        effects = new ArrayList<QuickEffect>();

        // Count is a sentinel, so the list gets one entry per real type, nine in all, in enum
        // order.
        for (int i = 0; i < Type.Count.ordinal(); ++i) {

            effects.add(new QuickEffect(Type.values()[i]));

        }

    }

    public void SetSelected(int trackIndex, boolean selected) {

        // The effect is passed by ordinal, so reordering the enum changes the number native code
        // receives.
        NativeSetSelected(trackIndex, type.ordinal(), selected);
    }

    public native static void NativeCleanup();

    public native static void NativeSetSelected(int idx, int type, boolean selected);

}
