package com.pririzo.core;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {

    /**
     * The named font from the assets, Typeface.DEFAULT when the name is null or there is no such
     * font.
     */
    public static Typeface getTypeface(String fontName, Context context) {
        if (fontName == null) {
            return Typeface.DEFAULT;
        }
        try {
            return Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
