package com.server.auditor.ssh.client;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

/** Base of the app's activities: a layout put into a content frame under the system bars. */
public class SshBaseFragmentActivity extends AppCompatActivity {

    public void inflateContent(int layoutResId) {
        setContentView(layoutResId);
        initInsets(findViewById(R.id.rootContentView), (ViewGroup) findViewById(R.id.content_frame));
    }

    /** Pads the root below the status bar and the content frame above the navigation bar. */
    public void initInsets(View rootView, ViewGroup contentFrame) {
        if (rootView == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), 0);
            if (contentFrame != null) {
                contentFrame.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
            }
            return insets.consumeSystemWindowInsets();
        });
    }
}
