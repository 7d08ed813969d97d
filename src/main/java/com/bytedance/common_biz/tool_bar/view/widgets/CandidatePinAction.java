/*
 * Lists the three actions a candidate pin menu can offer: pin, unpin, delete.
 */
package com.bytedance.common_biz.tool_bar.view.widgets;

public enum CandidatePinAction {
    PIN,
    UNPIN,
    DELETE
}
