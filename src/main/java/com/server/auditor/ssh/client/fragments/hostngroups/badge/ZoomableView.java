/*
 * Pairs a view with an item id and animates the view between scale 1.0 and 1.2 around its centre.
 * The current scale is tracked so that a request animates only when it moves from one of the two
 * states to the other. Asking again for the state the view is already in does nothing.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ZoomableView {
    public static float normalScale = 1.0f;
    public static float zoomedScale = 1.2f;
    private long itemId;

    private float currentScale = normalScale;
    private View view;

    public long getItemId() {
        return itemId;
    }

    public View getView() {
        return view;
    }

    public ZoomableView(View view, long itemId) {
        this.view = view;
        this.itemId = itemId;
    }

    public void animateScale(float scale) {
        ScaleAnimation anim = null;
        // Only normal to zoomed and zoomed to normal create an animation. Any other scale, or the
        // current one, leaves anim null.
        if (currentScale == normalScale && scale == zoomedScale) {
            anim = new ScaleAnimation(currentScale, zoomedScale, currentScale,
                    zoomedScale, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else if (currentScale == zoomedScale && scale == normalScale) {
            anim = new ScaleAnimation(zoomedScale, normalScale, zoomedScale,
                    normalScale, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }

        if (anim != null) {
            // Fill-after keeps the end scale applied once the 200 ms animation finishes.
            // currentScale changes only when an animation actually starts.
            anim.setFillAfter(true);
            anim.setDuration(200);
            currentScale = scale;
            view.startAnimation(anim);
        }
    }
}
