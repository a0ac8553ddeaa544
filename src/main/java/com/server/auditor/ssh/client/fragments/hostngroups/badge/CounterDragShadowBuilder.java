/*
 * Builds the drag shadow for a dragged view: the view is drawn as usual and, when more than one
 * item is dragged, a red circle with the count in white is painted near the view's top-right
 * corner. The constructor reads the shift, radius and text-size dimensions once and sets up both
 * paints. onDrawShadow uses them, and onProvideShadowMetrics sizes the shadow to the view and
 * moves the touch point down.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.server.auditor.ssh.client.R;

public final class CounterDragShadowBuilder extends View.DragShadowBuilder {
    private final Point touchPoint;
    private final Paint circlePaint;
    private final Paint textPaint;
    private final float touchPointShiftY;
    private final float counterCircleShiftX;
    private final float counterCircleShiftY;
    private final float counterCircleRadius;

    /**
     * Stays 0 unless the constructor got a value above 1, so a count of 0 or 1 draws no badge.
     */
    private int counter;

    public CounterDragShadowBuilder(View view, int counter, Point touchPoint) {
        super(view);

        this.touchPoint = touchPoint;

        circlePaint = new Paint();
        textPaint = new Paint();

        touchPointShiftY = getView().getContext().getResources()
                .getDimension(R.dimen.touch_point_shift_y);

        counterCircleShiftX = getView().getContext().getResources()
                .getDimension(R.dimen.counter_circle_shift_x);
        counterCircleShiftY = getView().getContext().getResources()
                .getDimension(R.dimen.counter_circle_shift_y);

        counterCircleRadius = getView().getContext().getResources()
                .getDimension(R.dimen.counter_circle_radius);

        // A count of 1 or less is not stored, which leaves counter at 0 and hides the badge in
        // onDrawShadow.
        if (counter > 1) {
            this.counter = counter;
        }

        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);

        textPaint.setTextSize(getView().getContext().getResources()
                .getDimension(R.dimen.counter_text_size));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);

        if (counter > 1) {
            String text = String.valueOf(counter);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            int textWidth = textBounds.width();
            int textHeight = textBounds.height();

            // The circle's centre x is measured in from the view's right edge: a width of 300 and
            // a shift of 40 put it at x = 260.
            canvas.drawCircle(getView().getWidth() - counterCircleShiftX,
                    counterCircleShiftY,
                    counterCircleRadius, circlePaint);

            // Centres the number on the circle: x moves left by half the text width and the
            // baseline moves down by half the text height.
            canvas.drawText(text, getView().getWidth() - counterCircleShiftX - (textWidth / 2),
                    counterCircleShiftY + (float) textHeight / 2, textPaint);
        }
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        super.onProvideShadowMetrics(size, touch);

        // The shadow is exactly the view's size, so the badge circle must fit inside the view's
        // bounds or it is clipped.
        size.set(getView().getWidth(), getView().getHeight());
        // The touch y is pushed down by the dimension shift and the int cast drops the fraction: y
        // 50 plus 12.5 gives 62.
        touch.set(touchPoint.x, (int) (touchPoint.y + touchPointShiftY));
    }
}
