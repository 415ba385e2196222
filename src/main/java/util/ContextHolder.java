package util;

import android.content.Context;

/**
 * The application's context, for code that runs without one.
 */
public class ContextHolder {
    public static Context context;

    public static void init(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }
}
