package com.pririzo.core;

import android.content.Context;

public class ResUtils {

    /**
     * The id of the named resource in the app's package, 0 when there is none.
     */
    public static int getResourseId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
