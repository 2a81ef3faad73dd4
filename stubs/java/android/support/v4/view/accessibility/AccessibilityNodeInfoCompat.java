// Stand-in for the old Android support library (support-v4), which no served registry has: only the
// members twowayview 0.1.4 calls, handed on to androidx and the platform.
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {
    private final AccessibilityNodeInfo info;

    public AccessibilityNodeInfoCompat(Object info) { this.info = (AccessibilityNodeInfo) info; }
    public AccessibilityNodeInfo unwrap() { return info; }
    public void addAction(int action) { info.addAction(action); }
    public void setClickable(boolean clickable) { info.setClickable(clickable); }
    public void setLongClickable(boolean longClickable) { info.setLongClickable(longClickable); }
    public void setSelected(boolean selected) { info.setSelected(selected); }
}
