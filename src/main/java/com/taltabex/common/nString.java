/*
 * Sets localized text on widgets. Each string comes from a native lookup by integer key, and each
 * widget is found by resource id inside a View or a Dialog. A null container or a missing widget
 * is skipped silently, so callers can fill optional fields without checking first.
 */
package com.taltabex.common;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class nString
{
    /**
     * Declared native, so the library that implements it must be loaded before any of these
     * helpers is called.
     */
    public static native String get(int str);
    
    public static void Button(View v, int id, int name)
    {
        if (v == null)
            return;
        // The cast throws if the id names a view that is not a Button. The Text variants accept
        // Buttons too, because Button extends TextView.
        Button e = ((Button)v.findViewById(id));
        if (e != null)
            e.setText(nString.get(name));
    }
    public static void Text(View v, int id, int name)
    {
        if (v == null)
            return;
        TextView e = ((TextView)v.findViewById(id));
        if (e != null)
            e.setText(nString.get(name));
    }
    
    public static void Button(Dialog d, int id, int name)
    {
        if (d == null)
            return;
        Button e = ((Button)d.findViewById(id));
        if (e != null)
            e.setText(nString.get(name));
    }
    public static void Text(Dialog d, int id, int name)
    {
        if (d == null)
            return;
        TextView e = ((TextView)d.findViewById(id));
        if (e != null)
            e.setText(nString.get(name));
    }

}
