/*
 * Describes which entries a candidate pin menu shows, giving each mode a numeric code.
 */
package com.bytedance.common_biz.tool_bar.view.widgets;

import exceptions.UnexpectedBranchException;

public enum CandidatePinMenuMode {
    PIN_ONLY,
    PIN_AND_DELETE,
    UNPIN_AND_DELETE,
    DELETE_ONLY,
    UNPIN_ONLY;

    /**
     * Codes run from 1 to 5 in declaration order; the default branch is never reached for these
     * five constants.
     */
    public final int getCode() {
        switch (this) {
            case PIN_ONLY:
                return 1;
            case PIN_AND_DELETE:
                return 2;
            case UNPIN_AND_DELETE:
                return 3;
            case DELETE_ONLY:
                return 4;
            case UNPIN_ONLY:
                return 5;
            default:
                throw new UnexpectedBranchException();
        }
    }

    /**
     * Delete is shown in every mode except PIN_ONLY and UNPIN_ONLY.
     */
    public final boolean getShowDelete() {
        return this == PIN_AND_DELETE || this == UNPIN_AND_DELETE || this == DELETE_ONLY;
    }

    public final boolean getShowPin() {
        return this != DELETE_ONLY;
    }

    /**
     * True for exactly the two modes that offer unpin.
     */
    public final boolean isFixed() {
        return this == UNPIN_AND_DELETE || this == UNPIN_ONLY;
    }
}
