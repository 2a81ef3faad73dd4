// Stand-in for the old Android support library (support-v4), which no served registry has: only the
// members twowayview 0.1.4 calls, handed on to androidx and the platform.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static int getImportantForAccessibility(View view) { return view.getImportantForAccessibility(); }
    public static void setImportantForAccessibility(View view, int mode) { view.setImportantForAccessibility(mode); }
    public static int getOverScrollMode(View view) { return view.getOverScrollMode(); }
    public static void setOverScrollMode(View view, int mode) { view.setOverScrollMode(mode); }
    public static boolean hasTransientState(View view) { return view.hasTransientState(); }
    public static void postInvalidateOnAnimation(View view) { view.postInvalidateOnAnimation(); }
    public static void postOnAnimation(View view, Runnable action) { view.postOnAnimation(action); }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }
}
