/*
 * Loads two bundled typefaces from the app assets into a static map, keyed by enum name. It then
 * applies one of them to every TextView inside a view tree. init must run before any lookup, or
 * getTypeface returns null.
 */
package com.rentalix.yhagency.tool;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * 글꼴을 설정한다.
 */
public class FontCache {

    /**
     * Reads both font files on every call and replaces any entries already in the map.
     */
    public static void init(Context context) {
        fontCache.put(FontName.NanumBarunGothicBold.name(), Typeface.createFromAsset(context.getAssets(), "NanumBarunGothicBold.otf"));
        fontCache.put(FontName.NanumBarunGothicLight.name(), Typeface.createFromAsset(context.getAssets(), "NanumBarunGothicLight.otf"));
    }

    public enum FontName {
        NanumBarunGothicBold,
        NanumBarunGothicLight;
    }

    /**
     * The keys are FontName.name() strings, so each enum constant maps to exactly one loaded
     * Typeface.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(FontName fontname) {
        return fontCache.get(fontname.name());
    }

    /**
     * Recurses depth-first through nested ViewGroups and sets the font on each TextView child,
     * including subclasses such as Button and EditText. The root view v itself is never changed,
     * even if it is a TextView. A root that is not a ViewGroup is left as it is.
     */
    public static void setFont(final View v, final FontName fontname) {
        if (null == v) return;
        if ((v instanceof ViewGroup)) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                final View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(getTypeface(fontname));
                }
                setFont(child, fontname);
            }
        }
    }
}
