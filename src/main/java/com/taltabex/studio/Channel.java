/*
 * Packs a channel's mode into the upper 16 bits of an int and its order into the lower 16, then
 * derives names and effect limits from that raw id. Native methods answer questions per raw id,
 * and Test logs Java round trips followed by native ones.
 */
package com.taltabex.studio;

import android.util.Log;

import com.taltabex.common.nTrackBaseActivity;

import unnamed.PathUtils;

public class Channel {
    private static final int ORDER_MASK = 0xFFFF;
    private static final int MODE_MASK = 0xFFFF << 16;
    public static class Mode {
        public static final int Aux = 2;
        public static final int Master = 1;
        public static final int Invalid = -1;
        public static final int Track = 0;

        public static final int Allstripes = 4;
        public static final int Group = 3;
        public static final int StripeModesCount = 5;
    };

    public static boolean CanAddEffect(int rawId, nTrackBaseActivity activity)
    {
        // Fewer than 4 effects always allows adding; at 4 or more, the answer comes from
        // HasLevelOne with a message naming the limit.
        int count = NumEffects(rawId);
        if(count<4 || activity.HasLevelOne(true, "Number of effects is limited to "+Integer.toString(4)))
            return true;
        return false;
    }

    public static boolean IsAudio(int rawId) { return !IsMidi(rawId); }
    public static String GetName(int rawId) {
        String nameType =
        		IsInstrument(rawId) ?
                "Instrument" : IsMidi(rawId) ?
                "MIDI Track" :
                GetModeStr(rawId);
        // Order is shown starting from 1, so Track order 2 reads "Track 3"; the instrument and
        // MIDI labels take precedence over the mode label.
        return PathUtils.concat(nameType, " ").append(GetOrder(rawId) + 1).toString(); //start with 1 in GUI
    }
    public static int GetMode(int rawId) {
        // The arithmetic shift keeps the sign, so a raw id built from mode -1 (Invalid) with order
        // 7, 0xFFFF0007, decodes back to -1.
        return rawId >> 16;
    }
    public static String GetModeStr(int rawId) {
        switch( GetMode(rawId) ) {
            case Mode.Track:     return "Track";
            case Mode.Aux: return "Aux";
            case Mode.Group:     return "Group";
            case Mode.Master: return "Master";
            case Mode.Allstripes: return "All Stripes";
            default:            return "Invalid";
        }
    }
    public static native boolean IsInstrument(int rawId);
    public static native boolean IsMidi(int rawId);
    public static native int NumEffects(int rawId);

    public static int GetOrder(int rawId) {
        // Casting to short sign-extends the low half, so order -999, stored as 0xFC19, reads back
        // as -999; orders round-trip only within -32768 to 32767.
        return (short) (rawId & ORDER_MASK);//upper 0xFFFF0000 is the MODE type, and lower 0x0000FFFF is the ORDER (which stripe)
    }

    public static int ToRawId(int mode, int order) {
        // Shift binds tighter than &, which binds tighter than |, giving (mode << 16) | (order &
        // 0xFFFF); Master with order 2 is 0x10002, or 65538.
        return mode << 16 | order & ORDER_MASK;
    }
    public static void Test(int mode, int order) {
        int rawId = ToRawId(mode, order);
        int mode2 = GetMode(rawId);
        int order2 = GetOrder(rawId);
        Log.i("ChannelTest", PathUtils.interleave("ChannelTest - Mode:", " Order:", " RAW:", mode,order).append(rawId).append(" [MODE: ").append(mode2).append(" ORD: ").append(order2).append("]").toString());
    }
    public static void Test()
    {
        Log.i("ChannelTest", "ChanneTest - JAVA");
        Test(Channel.Mode.Track, 1);
        Test(Channel.Mode.Master, 2);
        Test(Channel.Mode.Aux, 3);
        Test(Channel.Mode.Group, 5);
        Test(Channel.Mode.Invalid, 7);

        Test(Channel.Mode.Track, 1000);
        Test(Channel.Mode.Master, 15999);
        Test(Channel.Mode.Invalid, -1);
        Test(Channel.Mode.Group, -999);

        Log.i("ChannelTest", "ChanneTest - NATIVE");
        NativeTestRaw(ToRawId(Channel.Mode.Track, 2));
        NativeTestRaw(ToRawId(Channel.Mode.Master, 4));
        NativeTestRaw(ToRawId(Channel.Mode.Aux, 6));
        NativeTestRaw(ToRawId(Channel.Mode.Group, 8));

        NativeTest(Channel.Mode.Track, 3);
        NativeTest(Channel.Mode.Master, 6);
        NativeTest(Channel.Mode.Aux, 9);
        NativeTest(Channel.Mode.Group, 12);
        NativeTest(Channel.Mode.Invalid, 15);

    }
    public static native int NativeTest(int mode, int order);
    public static native int NativeTestRaw(int raw);

}
