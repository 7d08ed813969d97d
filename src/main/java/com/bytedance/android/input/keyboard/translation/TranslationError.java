/*
 * Categories of translation failure, as plain constants with no attached values.
 */
package com.bytedance.android.input.keyboard.translation;

public enum TranslationError {
    NETWORK, SERVICE, RATE_LIMIT, UNSUPPORTED_LANGUAGE, INPUT_TOO_LONG, SENSITIVE_TEXT
}
