package a.e.a.b;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalvirio.surya.android.common.VersionUtils;

/**
 * The app's small utility under its build's short names (ActivitySplash calls it).
 */
public class a_2 {

    /** The app's version name. */
    public static String J(Context context) {
        return VersionUtils.getVersion(context);
    }

    /** Display width in pixels. */
    public static int X(Context context) {
        return displayMetrics(context).widthPixels;
    }

    /** Display height in pixels. */
    public static int Q(Context context) {
        return displayMetrics(context).heightPixels;
    }

    /** Whether the terms of service must be agreed to before the app is used. */
    public static boolean a0() {
        return true;
    }

    private static DisplayMetrics displayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
