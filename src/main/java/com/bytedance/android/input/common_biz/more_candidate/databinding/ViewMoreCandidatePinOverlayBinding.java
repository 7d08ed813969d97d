/*
 * Binding class for the more-candidate pin overlay that declares no view fields but its root, the
 * pin mark laid over a pinned candidate.
 */
package com.bytedance.android.input.common_biz.more_candidate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bytedance.android.doubaoime.R;

/**
 * {@link View} 的 View Binding 实现类。
 *
 * <p>对应的布局文件为：
 * <ul>
 *     <li>res/layout/view_more_candidate_pin_overlay.xml</li>
 * </ul>
 */
public final class ViewMoreCandidatePinOverlayBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    private ViewMoreCandidatePinOverlayBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewMoreCandidatePinOverlayBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_more_candidate_pin_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ViewMoreCandidatePinOverlayBinding(root);
    }
}
