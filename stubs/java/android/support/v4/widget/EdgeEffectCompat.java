// Stand-in for the old Android support library (support-v4), which no served registry has: only the
// members twowayview 0.1.4 calls, handed on to androidx and the platform.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {
    private final EdgeEffect edge;

    public EdgeEffectCompat(Context context) { edge = new EdgeEffect(context); }
    public void setSize(int width, int height) { edge.setSize(width, height); }
    public boolean isFinished() { return edge.isFinished(); }
    public void finish() { edge.finish(); }
    public boolean onPull(float deltaDistance) { edge.onPull(deltaDistance); return true; }
    public boolean onRelease() { edge.onRelease(); return edge.isFinished(); }
    public boolean onAbsorb(int velocity) { edge.onAbsorb(velocity); return true; }
    public boolean draw(Canvas canvas) { return edge.draw(canvas); }
}
