package com.taltabex.songtree;

import android.graphics.Color;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Badge catalogue sent by the server list request: "badges" maps a badge name to
 * {"category": int, "level": int, "text": label}. The category picks the colours, the level the shape.
 */
public class SongtreeBadges {
    private static JSONObject badges = new JSONObject();

    // Two gradient ends for each category; unknown categories are grey.
    private static final int[][] categoryColors = {
        { 0xff3f8fd2, 0xff1c5a8c },     // 0 instruments
        { 0xffe0902b, 0xffa8601a },     // 1 genres
        { 0xff4caf50, 0xff2e7031 },     // 2 achievements
        { 0xffb04ad0, 0xff6e2a85 },     // 3 status (virtuoso)
    };

    public static void Set(JSONObject b) {
        badges = b != null ? b : new JSONObject();
    }

    // The catalogue entry of the badge, null for an unknown one.
    private static JSONObject Find(String badge) {
        return badge != null ? badges.optJSONObject(badge) : null;
    }

    public static int Level(String badge) {
        JSONObject b = Find(badge);
        return b != null ? b.optInt("level", -1) : -1;
    }

    public static int Category(String badge) {
        JSONObject b = Find(badge);
        return b != null ? b.optInt("category", -1) : -1;
    }

    // A higher level lightens the first colour.
    public static int[] GetColors(int category, int level) {
        int[] c = category >= 0 && category < categoryColors.length ? categoryColors[category] : new int[] { 0xff808080, 0xff505050 };
        float f = Math.max(0, Math.min(level, 3)) * 0.1f;
        int first = Color.rgb((int) (Color.red(c[0]) + (255 - Color.red(c[0])) * f), (int) (Color.green(c[0]) + (255 - Color.green(c[0])) * f), (int) (Color.blue(c[0]) + (255 - Color.blue(c[0])) * f));
        return new int[] { first, c[1] };
    }

    public static float[] GetColorsPos(int category, int level) {
        return new float[] { 0.0f, 1.0f };
    }

    public static void SetupTextView(TextView view, String badge) {
        JSONObject b = Find(badge);
        view.setText(b != null ? b.optString("text", badge) : badge);
        view.setTextColor(Color.WHITE);
        view.setBackground(new BadgeDrawable(badge));
    }
}
