/*
 * Stand-in for an obfuscated helper of the original build, not decoded: its field b_3 is the
 * tooltip host whose dismiss() the translation panel calls; here the keyboard's tooltips.
 */
package com.airbnb.lottie;

import tooltips.ImeTooltips;

public final class v_2 {
    public static final ImeTooltips b_3 = ImeTooltips.INSTANCE;

    private v_2() {
    }
}
