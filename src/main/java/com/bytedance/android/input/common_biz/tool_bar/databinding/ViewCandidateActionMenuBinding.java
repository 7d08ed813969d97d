/*
 * Holds direct references to the candidate action menu's views: a root LinearLayout, a separator
 * view, and primary and secondary text views. All four fields are final and are assigned once in
 * the constructor, in the order the parameters arrive; inflate builds the layout and finds them.
 * getRoot exposes the root layout so the whole hierarchy can be attached.
 */
package com.bytedance.android.input.common_biz.tool_bar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.bytedance.android.doubaoime.R;

/**
 * {@link LinearLayout} 的 ViewBinding 实现类。
 * <p>对应的布局文件为：
 * <ul>
 * <li>res/layout/view_candidate_action_menu.xml</li>
 * </ul>
 */
public final class ViewCandidateActionMenuBinding implements ViewBinding {
    @NonNull
    public final AppCompatTextView primaryText;

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final View separatorView;

    @NonNull
    public final AppCompatTextView secondaryText;

    /**
     * 构造函数。
     *
     * @param rootLayout 根布局 {@link LinearLayout}。
     */
    public ViewCandidateActionMenuBinding(@NonNull LinearLayout rootLayout, @NonNull View separatorView, @NonNull AppCompatTextView primaryText, @NonNull AppCompatTextView secondaryText) {
        this.rootLayout = rootLayout;
        this.separatorView = separatorView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returns the same LinearLayout passed to the constructor.
        return rootLayout;
    }

    @NonNull
    public static ViewCandidateActionMenuBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.view_candidate_action_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ViewCandidateActionMenuBinding(root, root.findViewById(R.id.separator_view),
                root.findViewById(R.id.primary_text), root.findViewById(R.id.secondary_text));
    }
}
