/*
 * Enumerates toolbox styles, each carrying a fixed integer code (0, 1 or 2) that getCode returns.
 */
package com.bytedance.common_biz.tool_bar.view.config;

public enum ToolboxStyle {
    DEFAULT(0),
    APP(1),
    AVATAR(2);

    public static final Companion Companion = new Companion();
    private final int code;

    ToolboxStyle(int i) {
        this.code = i;
    }

    public final int getCode() {
        return this.code;
    }

    public static final class Companion {
    }
}
