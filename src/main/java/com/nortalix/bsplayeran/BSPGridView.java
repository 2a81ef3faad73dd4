/*
 * Grid view that draws each child through a static matrix built with a Camera. Each child is
 * pushed 100 units along z and rotated 5 degrees about the y axis, turning on its own centre.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.GridView;

public class BSPGridView extends GridView {

    private Camera camera = new Camera();
    private int spacing = 60;
    private int rotation = -120;

    public BSPGridView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Without this flag the framework does not call getChildStaticTransformation, and the
        // children would be drawn untransformed.
        setStaticTransformationsEnabled(true);
    }

    public BSPGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child,
                                                   Transformation t) {
        // Clearing first drops any matrix left from the previous child, since the Transformation
        // object can be reused.
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        applyTransform(child, t, 5);

        // Returning true tells the framework to apply the matrix set above.
        return true;
    }

    private void applyTransform(View v, Transformation t, int dir) {

        // save and restore keep the shared Camera's state from carrying over from one child to the
        // next.
        camera.save();
        final Matrix mat = t.getMatrix();
        int height = v.getHeight();
        int width = v.getWidth();
        int rotation = Math.abs(dir);

        camera.translate(0.0f, 0.0f, 100.0f);

        camera.rotateY(dir);

        camera.getMatrix(mat);

        // The pre and post translations move the pivot to the child's centre, so the child rotates
        // about its middle rather than its top-left corner; integer halves drop any odd pixel.
        mat.preTranslate(-(width / 2), -(height / 2));
        mat.postTranslate(width / 2, height / 2);
        camera.restore();
    }

}
