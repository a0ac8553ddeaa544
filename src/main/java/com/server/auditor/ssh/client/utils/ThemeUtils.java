/*
 * Resolves colours from theme attributes and applies them to menu icons. getThemeColor uses the
 * given context's theme, while menu tinting resolves against the app's declared theme through
 * themed, so it needs no activity.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

/** Theme colours for views and menus. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getThemeColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, value, true);
        // With resolveRefs true, a colour reference is followed to its value; an attribute the
        // theme lacks leaves data at 0, which is transparent.
        return value.data;
    }

    /** The application context has no theme of the app's own: its colours come from the app's theme. */
    private static Context themed() {
        Context context = TermiusApplication.getAppContext();
        return new ContextThemeWrapper(context, context.getApplicationInfo().theme);
    }

    /** Tints every icon of the menu with the toolbar colour, or the accent colour when asked. */
    public static void tintMenuIcons(Menu menu, boolean accent) {
        // Only top-level items are tinted; items inside submenus are not.
        int color = getThemeColor(themed(),
                accent ? R.attr.mainActiveColor : R.attr.toolbarElementColor);
        for (int i = 0; i < menu.size(); i++) {
            tint(menu.getItem(i), color);
        }
    }

    /** Tints the item's icon with the toolbar colour, dimmed while the item is disabled. */
    public static void tintMenuItem(MenuItem item) {
        tint(item, getThemeColor(themed(), R.attr.toolbarElementColor));
        if (item.getIcon() != null) {
            // Applied after tint, so the alpha lands on the tinted icon now set on the item; 128
            // is half opacity.
            item.getIcon().setAlpha(item.isEnabled() ? 255 : 128);
        }
    }

    private static void tint(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so tinting it does not recolour other uses of
            // the same drawable; wrap lets the tint work on older platforms.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }
    }
}
