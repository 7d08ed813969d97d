/*
 * Keeps a snapshot of the current input box, built from EditorInfo, and invokes a switched
 * callback when a restart shows a different box in the same app. createSnapshot turns EditorInfo
 * into an InputBoxSnapshot. onStartInputView passes it with the stored lastSnapshot to
 * shouldDispatch, may dispatch, and then replaces lastSnapshot. A field's identity is a positive
 * fieldId or a non-empty fieldName, and its attributes are input type, IME options, action id and
 * action label; text and selection only go into logs. matchField makes the same field comparison
 * without changing state, and failures are caught and logged rather than thrown.
 */
package com.bytedance.android.doubaoime.proxy

import android.os.Build
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import com.bytedance.android.doubaoime.ImeDispatchers
import compat.InputBoxSwitchedCallback
import compat.SurroundingTextCompat
import logging.ImeLogger

/**
 * 输入框切换代理。
 *
 * 根据 EditorInfo 生成的输入框快照判断输入框是否切换，并在切换时分发回调。
 */
class ImeServiceInputBoxSwitchProxy(
    private val inputViewShownProvider: () -> Boolean,
) {

    /**
     * Text is capped at 128 characters, and it is null below Android S or when reading it fails;
     * packageName is never null because createSnapshot maps a null name to an empty string.
     */
    data class InputBoxSnapshot(
        val packageName: String,
        val fieldId: Int,
        val fieldName: String?,
        val inputType: Int,
        val imeOptions: Int,
        val privateImeOptions: String?,
        val actionId: Int,
        val actionLabel: String?,
        val selectionStart: Int,
        val selectionEnd: Int,
        val text: String?,
    )

    /**
     * Set by every onStartInputView with non-null info and cleared when info is null, so the next
     * call cannot dispatch; while it is null, matchField returns DIFFERENT.
     */
    private var lastSnapshot: InputBoxSnapshot? = null

    /**
     * Created once per proxy instance and invoked only from dispatchInputBoxSwitched.
     */
    private val onInputBoxSwitchedCallback: () -> Unit = InputBoxSwitchedCallback(ImeDispatchers)

    /**
     * 判断当前输入框与上一个快照是否为同一输入框，不比较文本。
     */
    fun matchField(info: EditorInfo?): FieldMatch {
        val previous = lastSnapshot ?: return FieldMatch.DIFFERENT
        val current = createSnapshot(info) ?: return FieldMatch.DIFFERENT
        // An empty previous package means the app was unknown, so the box is never treated as the
        // same one even if the current package is also empty.
        if (previous.packageName.isEmpty() ||
            previous.packageName != current.packageName ||
            !isSameAttribute(previous, current) ||
            isFieldIdentityChanged(previous, current)
        ) {
            return FieldMatch.DIFFERENT
        }
        // Example: previous fieldId 7 and current fieldId 7 gives STABLE; both fieldIds 0 with
        // null or empty names gives PROVISIONAL; previous fieldId 7 and current fieldId 0 with no
        // name gives DIFFERENT, because only one side has an identity.
        return when {
            isFieldIdentitySame(previous, current) -> FieldMatch.STABLE
            !hasFieldIdentity(previous) && !hasFieldIdentity(current) -> FieldMatch.PROVISIONAL
            else -> FieldMatch.DIFFERENT
        }
    }

    /**
     * PROVISIONAL means package and attributes match but neither snapshot has an identity to
     * confirm the match.
     */
    enum class FieldMatch {
        DIFFERENT,
        STABLE,
        PROVISIONAL,
    }

    /**
     * 处理输入框切换总入口。
     *
     * 这里只比较输入框维度的快照，不依赖文本。
     */
    fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        safeInvoke {
            val current = createSnapshot(info)
            // Clearing the snapshot here stops a later call from comparing against a box from
            // before the null info.
            if (current == null) {
                lastSnapshot = null
                logInfo(
                    buildString {
                        append("ignore onStartInputView")
                        append(", reason = editorInfoNull")
                    }
                )
                return@safeInvoke
            }
            val previous = lastSnapshot
            // The first call after construction or after a null info only stores its snapshot.
            if (previous != null && shouldDispatch(previous, current, restarting)) {
                dispatchInputBoxSwitched(
                    previous = previous,
                    current = current,
                )
            }
            // The snapshot is stored whether or not a dispatch happened, so each comparison is
            // against the box seen most recently.
            lastSnapshot = current
        }.onFailure { error ->
            logWarning("onStartInputView failed, error = ${error.javaClass.simpleName}")
        }
    }

    private fun shouldDispatch(
        previous: InputBoxSnapshot,
        current: InputBoxSnapshot,
        restarting: Boolean,
    ): Boolean {
        // Only restarts of the input view can dispatch; a fresh start just refreshes the snapshot.
        if (!restarting) {
            return false
        }
        val samePackage = previous.packageName.isNotEmpty() &&
            previous.packageName == current.packageName
        // If the provider throws, the view is treated as hidden, which blocks the dispatch.
        val inputViewShown = runCatching {
            inputViewShownProvider()
        }.onFailure { error ->
            logWarning("get inputViewShown failed, error = ${error.javaClass.simpleName}")
        }.getOrDefault(false)
        val fieldIdentityChanged = isFieldIdentityChanged(previous, current)
        val fieldIdentitySame = isFieldIdentitySame(previous, current)
        val fieldIdentityMissing = !hasFieldIdentity(previous) && !hasFieldIdentity(current)
        val attributeChanged = !isSameAttribute(previous, current)
        // Example: previous id 5 with name "a" and current id 6 with name "a" count as changed by
        // id and same by name, so identity does not dispatch.
        val dispatchByFieldIdentity = fieldIdentityChanged && !fieldIdentitySame
        // Attribute-only changes count only when neither snapshot carries a field identity.
        val dispatchByAttribute = fieldIdentityMissing && attributeChanged
        // Every dispatch requires the same non-empty package and a shown input view.
        val shouldDispatch = samePackage &&
            inputViewShown &&
            (dispatchByFieldIdentity || dispatchByAttribute)
        logInfo(
            buildString {
                append("check input box switch")
                append(", dispatch = ").append(shouldDispatch)
                append(", samePackage = ").append(samePackage)
                append(", inputViewShown = ").append(inputViewShown)
                append(", fieldIdentityChanged = ").append(fieldIdentityChanged)
                append(", fieldIdentitySame = ").append(fieldIdentitySame)
                append(", fieldIdentityMissing = ").append(fieldIdentityMissing)
                append(", attributeChanged = ").append(attributeChanged)
                append(", dispatchByFieldIdentity = ").append(dispatchByFieldIdentity)
                append(", dispatchByAttribute = ").append(dispatchByAttribute)
                append(", sameAttribute = ").append(isSameAttribute(previous, current))
                // Logs null when either text is unavailable, which is different from false.
                append(", sameContent = ").append(
                    if (previous.text != null && current.text != null) {
                        previous.text == current.text
                    } else {
                        null
                    }
                )
                append(", previousTextLength = ").append(previous.text.orEmpty().length)
                append(", currentTextLength = ").append(current.text.orEmpty().length)
                append(", previousSelection = ")
                    .append(previous.selectionStart)
                    .append(':')
                    .append(previous.selectionEnd)
                append(", currentSelection = ")
                    .append(current.selectionStart)
                    .append(':')
                    .append(current.selectionEnd)
            }
        )
        return shouldDispatch
    }

    private fun dispatchInputBoxSwitched(
        previous: InputBoxSnapshot,
        current: InputBoxSnapshot,
    ) {
        // A failure in this debug log is dropped silently, so it never stops the callback below.
        runCatching {
            ImeLogger.debug(
                "ImeServiceInputBoxSwitchProxy",
                TAG + buildString {
                    append("dispatch input box switched")
                    append(", packageNameSame = true")
                    append(", fieldIdChanged = ")
                        .append(previous.fieldId != current.fieldId)
                    append(", fieldNameChanged = ")
                        .append(!TextUtils.equals(previous.fieldName, current.fieldName))
                    append(", sameAttribute = ")
                        .append(isSameAttribute(previous, current))
                    append(", sameContent = ")
                        .append(
                            if (previous.text != null && current.text != null) {
                                previous.text == current.text
                            } else {
                                null
                            }
                        )
                    append(", previousSelection = ")
                        .append(previous.selectionStart)
                        .append(':')
                        .append(previous.selectionEnd)
                    append(", currentSelection = ")
                        .append(current.selectionStart)
                        .append(':')
                        .append(current.selectionEnd)
                }
            )
        }
        // A failing callback is logged only, and onStartInputView still goes on to store the new
        // snapshot.
        runCatching {
            onInputBoxSwitchedCallback.invoke()
        }.onFailure { error ->
            logWarning("onInputBoxSwitchedCallback failed, error = ${error.javaClass.simpleName}")
        }
    }

    /**
     * A key is compared only when both sides have a usable value (positive id, non-empty name), so
     * a key that is missing on one side never counts as a change.
     */
    private fun isFieldIdentityChanged(
        previous: InputBoxSnapshot,
        current: InputBoxSnapshot,
    ): Boolean {
        val bothFieldIdUsable = previous.fieldId > 0 && current.fieldId > 0
        val fieldIdChanged = bothFieldIdUsable && previous.fieldId != current.fieldId
        val previousFieldName = previous.fieldName
        val currentFieldName = current.fieldName
        val bothFieldNameUsable =
            !previousFieldName.isNullOrEmpty() && !currentFieldName.isNullOrEmpty()
        val fieldNameChanged = bothFieldNameUsable && previousFieldName != currentFieldName
        return fieldIdChanged || fieldNameChanged
    }

    /**
     * Uses the same usability rules as isFieldIdentityChanged, so both can be true when id and
     * name disagree.
     */
    private fun isFieldIdentitySame(
        previous: InputBoxSnapshot,
        current: InputBoxSnapshot,
    ): Boolean {
        val bothFieldIdUsable = previous.fieldId > 0 && current.fieldId > 0
        val fieldIdSame = bothFieldIdUsable && previous.fieldId == current.fieldId
        val previousFieldName = previous.fieldName
        val currentFieldName = current.fieldName
        val bothFieldNameUsable =
            !previousFieldName.isNullOrEmpty() && !currentFieldName.isNullOrEmpty()
        val fieldNameSame = bothFieldNameUsable && previousFieldName == currentFieldName
        return fieldIdSame || fieldNameSame
    }

    /**
     * Compared exactly, including nulls; text and selection play no part.
     */
    private fun isSameAttribute(
        previous: InputBoxSnapshot,
        current: InputBoxSnapshot,
    ): Boolean {
        return previous.inputType == current.inputType &&
            previous.imeOptions == current.imeOptions &&
            previous.privateImeOptions == current.privateImeOptions &&
            previous.actionId == current.actionId &&
            previous.actionLabel == current.actionLabel
    }

    // 有可用的 fieldId 或非空 fieldName 时视为带有字段标识。
    private fun hasFieldIdentity(snapshot: InputBoxSnapshot): Boolean {
        return !(snapshot.fieldId <= 0 && snapshot.fieldName.isNullOrEmpty())
    }

    companion object {
        /**
         * 从 EditorInfo 生成输入框快照。
         */
        fun createSnapshot(info: EditorInfo?): InputBoxSnapshot? {
            // A null EditorInfo yields null, which callers treat as no box.
            if (info == null) {
                return null
            }
            return InputBoxSnapshot(
                packageName = info.packageName.orEmpty(),
                fieldId = info.fieldId,
                fieldName = info.fieldName,
                inputType = info.inputType,
                imeOptions = info.imeOptions,
                privateImeOptions = info.privateImeOptions,
                actionId = info.actionId,
                actionLabel = info.actionLabel?.toString(),
                selectionStart = info.initialSelStart,
                selectionEnd = info.initialSelEnd,
                text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Any exception while reading surrounding text yields null text rather than a
                    // failed snapshot.
                    runCatching {
                        SurroundingTextCompat.get(info)?.text?.toString()?.take(128)
                    }.getOrNull()
                } else {
                    null
                },
            )
        }

        /**
         * Returns the Result so onStartInputView can attach onFailure; the logging helpers discard
         * it, so logging never throws.
         */
        private inline fun safeInvoke(block: () -> Unit): Result<Unit> {
            return runCatching {
                block()
            }
        }

        private fun logInfo(message: String) {
            safeInvoke {
                ImeLogger.info("ImeServiceInputBoxSwitchProxy", "$TAG$message")
            }
        }

        private fun logWarning(message: String) {
            safeInvoke {
                ImeLogger.warn("ImeServiceInputBoxSwitchProxy", "$TAG$message")
            }
        }

        /**
         * Prefixed to every info and warning message, while the class name is passed to the logger
         * separately.
         */
        private const val TAG = "[ImeLifecycle][InputBoxSwitchProxy] "
    }
}
