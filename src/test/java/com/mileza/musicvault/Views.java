/*
 * Tests read what the app's views show through Robolectric shadows: a TextView's text, the
 * resource id an image was created from, and the newest overlay window.
 */
package com.mileza.musicvault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** What the app's views show, read the same way by every test. */
final class Views {
    private Views() {}

    /**
     * Casts without checking, so an id that names no TextView throws rather than returning a
     * value.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int icon(View root, int id) {
        // Compares icons by the resource id the shadow recorded when the drawable was created, not
        // by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The window that the service last added over other apps. */
    static View overlay(Service service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The last added view is the newest; with none added, the list is empty and get(-1) throws
        // IndexOutOfBoundsException.
        return views.get(views.size() - 1);
    }
}
