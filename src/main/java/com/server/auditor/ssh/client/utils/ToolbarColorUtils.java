/*
 * Tints a toolbar's title, subtitle, navigation icon and overflow icon with one colour, skipping
 * an icon that is absent. Each icon is mutated before tinting so the tint stays on this toolbar's
 * drawable rather than on others sharing its state.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

/** Colours a toolbar's title, navigation and overflow icons. */
public final class ToolbarColorUtils {

    private ToolbarColorUtils() {
    }

    public static void setToolbarColor(Toolbar toolbar, int color) {
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        Drawable navigation = toolbar.getNavigationIcon();
        if (navigation != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(navigation.mutate()), color);
        }
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(overflow.mutate()), color);
        }
    }
}
