/*
 * Gives every item half the horizontal and half the vertical space on each side. Neighbours
 * therefore end a full space apart, and the outer edges get half a space.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Spaces list or grid items apart. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private final int verticalSpace;

    public SpaceItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer halving applies: a horizontalSpace of 16 gives 8 per side and a gap of 16, while
        // 15 gives 7 per side and a gap of 14.
        outRect.set(horizontalSpace / 2, verticalSpace / 2, horizontalSpace / 2, verticalSpace / 2);
    }
}
