/*
 * Static styling helpers for the background wrappers. One sets the content frame's side and top
 * margins from dimension resources, and the other paints the root view with the theme's screen
 * background colour.
 */
package com.server.auditor.ssh.client.fragments.basebackground;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ThemeUtils;

/** Margins and background of the content frame in screens drawn over the activity background. */
public final class LayoutUtilsProvider {

    private LayoutUtilsProvider() {
    }

    public static void applyContentMargin(View root, ViewGroup contentFrame, int topMarginRes) {
        // The cast requires the frame's layout params to be margin params, as its parent layout
        // supplies them; any other params type throws here.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
        int side = root.getResources().getDimensionPixelSize(R.dimen.layout_util_side_margin);
        params.setMargins(side, root.getResources().getDimensionPixelSize(topMarginRes), side, 0);
        contentFrame.setLayoutParams(params);
    }

    public static void applyBackground(View root) {
        root.setBackgroundColor(ThemeUtils.getThemeColor(root.getContext(), R.attr.screenBackgroundColor));
    }
}
