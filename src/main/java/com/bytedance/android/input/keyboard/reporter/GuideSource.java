/*
 * Guide entry sources, each carrying the lowercase string that getValue returns.
 */
package com.bytedance.android.input.keyboard.reporter;

public enum GuideSource {
    TOOLBOX("toolbox"),
    TOOLBAR("toolbar");

    private final String value;

    GuideSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
