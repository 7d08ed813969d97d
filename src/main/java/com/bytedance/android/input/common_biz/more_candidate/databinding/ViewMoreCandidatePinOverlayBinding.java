/*
 * Binding class for the more-candidate pin overlay that declares no view fields; its getRoot
 * returns null, so callers receive no root view.
 */
package com.bytedance.android.input.common_biz.more_candidate.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * {@link View} 的 View Binding 实现类。
 *
 * <p>对应的布局文件为：
 * <ul>
 *     <li>res/layout/view_more_candidate_pin_overlay.xml</li>
 * </ul>
 */
public final class ViewMoreCandidatePinOverlayBinding implements ViewBinding {
    @Override
    @NonNull
    public View getRoot() {
        return null;
    }
}
