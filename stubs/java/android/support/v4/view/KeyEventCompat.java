// Stand-in for the old Android support library (support-v4), which no served registry has: only the
// members twowayview 0.1.4 calls, handed on to androidx and the platform.
package android.support.v4.view;

import android.view.KeyEvent;

public class KeyEventCompat {
    public static boolean hasModifiers(KeyEvent event, int modifiers) { return event.hasModifiers(modifiers); }
    public static boolean hasNoModifiers(KeyEvent event) { return event.hasNoModifiers(); }
}
