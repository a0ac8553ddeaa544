/*
 * Wraps a subclass's content view in the plain background layout. The content goes into its
 * content frame, which then gets side and top margins, and the root is painted in the theme
 * colour.
 */
package com.server.auditor.ssh.client.fragments.basebackground;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

/** Base for screens whose content sits in a frame over the shared background. */
public abstract class SimpleBackgroundFragment extends Fragment {

    protected View wrapWithBackground(View content) {
        View root = View.inflate(getActivity(), R.layout.base_fragment_with_bg, null);
        ViewGroup contentFrame = root.findViewById(R.id.content_frame);
        contentFrame.addView(content);
        // The bottom margin is always zero.
        LayoutUtilsProvider.applyContentMargin(root, contentFrame, R.dimen.layout_util_top_margin);
        LayoutUtilsProvider.applyBackground(root);
        return root;
    }
}
