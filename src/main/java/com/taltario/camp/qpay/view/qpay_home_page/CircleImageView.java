/*
 * Clips an image view's drawing to the largest circle centred in its canvas.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The division is integer, so a 201-wide canvas centres at 100, not 100.5.
        float x = canvas.getWidth() / 2;
        float y = canvas.getHeight() / 2;
        // Radius is the smaller half, so a 200 x 100 view shows a circle 100 across.
        float r = Math.min(x, y);
        Path path = new Path();
        path.addCircle(x, y, r, Path.Direction.CCW);
        // Clipping precedes super.onDraw so the image drawing is masked.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
