/*
 * Wraps a subclass's content view in the scrolling background layout. The content goes into its
 * content frame and the root gets the theme background, but unlike the plain wrapper no margins
 * are set.
 */
package com.server.auditor.ssh.client.fragments.basebackground;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

/** Base for editors: the content scrolls inside a frame over the shared background. */
public abstract class ScrollBackgroundFragment extends Fragment {

    protected View wrapContentView(View content) {
        View root = View.inflate(getActivity(), R.layout.base_fragment_with_scroll_bg, null);
        ViewGroup contentFrame = root.findViewById(R.id.content_frame);
        contentFrame.addView(content);
        LayoutUtilsProvider.applyBackground(root);
        return root;
    }
}
