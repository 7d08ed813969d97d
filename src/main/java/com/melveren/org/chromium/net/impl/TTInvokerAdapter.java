/*
 * Wraps a native invoker handle so Java callers can run operations chosen by numeric id or by
 * name, register one listener per event id and receive results and notifications. Parameter maps
 * are flattened by toArray into alternating key/value arrays for native code, and arrays coming
 * back are rebuilt into maps by toMap or written into a caller's map by setResult. Each public
 * operation first checks state under the object's lock; invoke, invokeByName, removeListener and
 * close make their native call after releasing it. Once close has run, every state check reports
 * CLOSED.
 */
package com.melveren.org.chromium.net.impl;

import J.N;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.apm.util.ApmLogger;
import com.bytedance.melveren.MelveRenCallback;
import com.bytedance.melveren.MelveRenInvokerStatus;
import com.melveren.org.chromium.base.annotations.CalledByNative;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class TTInvokerAdapter implements AutoCloseable {
    /**
     * Stays null if constructing it throws LinkageError; the handle then stays 0, so checkState
     * stops every call before a native call is made.
     */
    public NativeBridge bridge;
    /**
     * Set by close and never cleared.
     */
    public boolean closed;
    /**
     * Zero means unusable: either the constructor's native call failed or close has run.
     */
    public long nativeHandle;
    /**
     * Maps a boxed event id to an IdentityHashMap whose single null key holds that event's
     * CallbackContext, so each id has at most one listener.
     */
    public final HashMap listenerMap = new HashMap();

    public TTInvokerAdapter(long parentHandle) {
        try {
            this.bridge = new NativeBridge();
            // A LinkageError here is only logged; the adapter is still built, but every call then
            // reports API_UNAVAILABLE.
            this.nativeHandle = N.MW2DlkpM(parentHandle);
        } catch (LinkageError e) {
            ApmLogger.warn("TTInvokerAdapter", "Native TTInvokerAdapter API is unavailable", e);
        }
    }

    @CalledByNative
    public static Long createLong(long value) {
        return value;
    }

    @CalledByNative
    public static long getLongValue(Object value) {
        return (Long) value;
    }

    // 1 = String, 2 = Long, 3 = nested array, 0 = unsupported
    @CalledByNative
    public static int getValueType(Object value) {
        if (value instanceof String) {
            return 1;
        }
        if (value instanceof Long) {
            return 2;
        }
        return value instanceof Object[] ? 3 : 0;
    }

    // Rebuilds a map from a flat key/value array; nested arrays become nested maps.
    public static HashMap toMap(Object[] keyValues) {
        HashMap map = new HashMap();
        // Keys sit at even indices and each value at the following odd index; for example ["a",
        // 1L, "b", ["c", "x"]] becomes {a=1, b={c=x}}.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            Object key = keyValues[i];
            if (value instanceof Object[]) {
                value = toMap((Object[]) value);
            }
            map.put(key, value);
        }
        return map;
    }

    @CalledByNative
    public static boolean setResult(Object target, Object[] keyValues) {
        try {
            Map map = (Map) target;
            // Existing contents are discarded so the map holds only the native result; any
            // RuntimeException, such as target not being a Map, is caught and reported as false.
            map.clear();
            for (int i = 0; i < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                Object key = keyValues[i];
                if (value instanceof Object[]) {
                    value = toMap((Object[]) value);
                }
                map.put(key, value);
            }
            return true;
        } catch (RuntimeException e) {
            ApmLogger.error("TTInvokerAdapter", "Could not write TTInvokerAdapter result", e);
            return false;
        }
    }

    /**
     * Returns 0 on success, a checkState status, LISTENER_ALREADY_REGISTERED if the id already has
     * a context, or whatever status the native registration call returns.
     */
    public final int addListener(int eventId, @NonNull MelveRenCallback callback, @NonNull Handler handler) {
        CallbackContext callbackContext = new CallbackContext(callback, handler);
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            IdentityHashMap identityHashMap = (IdentityHashMap) this.listenerMap.get(eventId);
            if (identityHashMap != null && identityHashMap.containsKey(null)) {
                return MelveRenInvokerStatus.LISTENER_ALREADY_REGISTERED.getValue();
            }
            int status = N.Muin6L3m(this.nativeHandle, eventId, callbackContext);
            // The context is recorded only when the native call returns 0, so a failed
            // registration leaves the id free for another attempt.
            if (status == 0) {
                if (identityHashMap == null) {
                    identityHashMap = new IdentityHashMap();
                    this.listenerMap.put(eventId, identityHashMap);
                }
                identityHashMap.put(null, callbackContext);
            }
            return status;
        }
    }

    /**
     * Returns INVALID_PARAMS when toArray rejects the map; a null callback passes a null context,
     * and the handle is read under the lock but used after the lock is released.
     */
    public final int invoke(int methodId, @Nullable Map map, @Nullable MelveRenCallback callback, @Nullable Handler handler) {
        Object[] array = toArray(map);
        if (array == null) {
            return MelveRenInvokerStatus.INVALID_PARAMS.getValue();
        }
        CallbackContext callbackContext = callback == null ? null : new CallbackContext(callback, handler);
        long handle;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            handle = this.nativeHandle;
        }
        return N.MBkJlPfi(handle, methodId, array, callbackContext);
    }

    /**
     * Same flow as invoke, except the operation is chosen by name rather than by numeric id.
     */
    public final int invokeByName(@NonNull String methodName, @Nullable Map map, @Nullable MelveRenCallback callback, @Nullable Handler handler) {
        Object[] array = toArray(map);
        if (array == null) {
            return MelveRenInvokerStatus.INVALID_PARAMS.getValue();
        }
        CallbackContext callbackContext = callback == null ? null : new CallbackContext(callback, handler);
        long handle;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            handle = this.nativeHandle;
        }
        return N.MqP2pgqN(handle, methodName, array, callbackContext);
    }

    @Override
    public final void close() {
        long handle;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            handle = this.nativeHandle;
            this.nativeHandle = 0L;
            this.listenerMap.clear();
        }
        if (handle != 0) {
            N.MVzWKO49(handle);
        }
    }

    /**
     * Callers hold the lock. CLOSED is checked before API_UNAVAILABLE, so a closed adapter reports
     * CLOSED even though its handle is also 0; returns 0 when usable.
     */
    public final int checkState() {
        if (this.closed) {
            return MelveRenInvokerStatus.CLOSED.getValue();
        }
        if (this.nativeHandle == 0) {
            return MelveRenInvokerStatus.API_UNAVAILABLE.getValue();
        }
        return 0;
    }

    /**
     * Returns LISTENER_NOT_REGISTERED when the id has no context; otherwise the context's native
     * listener handle is taken and zeroed under the lock, then passed to the native removal call
     * outside it, whose status is returned.
     */
    public final int removeListener(int eventId) {
        long handle;
        long listenerHandle;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            IdentityHashMap identityHashMap = (IdentityHashMap) this.listenerMap.get(eventId);
            CallbackContext callbackContext = identityHashMap == null ? null : (CallbackContext) identityHashMap.remove(null);
            if (callbackContext == null) {
                return MelveRenInvokerStatus.LISTENER_NOT_REGISTERED.getValue();
            }
            handle = this.nativeHandle;
            listenerHandle = callbackContext.nativeListenerHandle;
            callbackContext.nativeListenerHandle = 0L;
            // Dropping the emptied inner map lets a later addListener create a fresh one for this
            // id.
            if (identityHashMap.isEmpty()) {
                this.listenerMap.remove(eventId);
            }
        }
        return N.MAD7swq7(handle, eventId, listenerHandle);
    }

    // Flattens a map into a key/value array for native code; returns null on unsupported keys or values.
    public static Object[] toArray(Map<?, ?> map) {
        // A null map counts as no parameters rather than as invalid ones.
        if (map == null) {
            return new Object[0];
        }
        Object[] keyValues = new Object[map.size() * 2];
        int index = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Keys must be non-empty Strings; any other key makes the whole map invalid.
            if ((key instanceof String) && !((String) key).isEmpty()) {
                // Integers are widened to Long so native code sees one integer type; for example
                // {"id": 5} flattens to ["id", 5L].
                if (value instanceof Integer) {
                    value = ((Integer) value).longValue();
                }
                if (value instanceof Map) {
                    // A nested map becomes a nested array; if it is invalid the result is null,
                    // getValueType(null) gives 0, and this call returns null too.
                    value = toArray((Map) value);
                } else if (value instanceof Object[]) {
                    return null;
                }
                // Rejects any remaining type, such as Boolean or Double.
                if (getValueType(value) == 0) {
                    return null;
                }
                keyValues[index++] = key;
                keyValues[index++] = value;
                continue;
            }
            return null;
        }
        return keyValues;
    }

    /**
     * Pairs a callback with the Handler its notifications are posted to, plus the native listener
     * handle that removeListener passes back to native code.
     */
    public final class CallbackContext {
        public final Handler handler;
        public final Listener listener;
        public long nativeListenerHandle;

        public CallbackContext(MelveRenCallback callback, Handler handler) {
            this.listener = callback;
            this.handler = handler;
        }

        @CalledByNative
        public void dispatchNotify(int code, Object[] keyValues) {
            NotifyRunnable notifyRunnable = new NotifyRunnable(this.listener, TTInvokerAdapter.toMap(keyValues));
            // A non-zero code wraps the notification in CodedNotifyRunnable together with this
            // context; code 0 posts the plain notification.
            Runnable runnable = code == 0 ? notifyRunnable : new CodedNotifyRunnable(this, code, notifyRunnable);
            // Without a handler the notification runs on the calling thread. Handler.post returns
            // false once the Looper has quit, so the notification is dropped and only logged.
            if (this.handler == null) {
                runnable.run();
                return;
            }
            if (this.handler.post(runnable)) {
                return;
            }
            ApmLogger.error("TTInvokerAdapter", "Could not post TTInvokerAdapter callback: callback Looper has stopped");
        }

        @CalledByNative
        public void setNativeListenerHandle(long handle) {
            this.nativeListenerHandle = handle;
        }
    }

    public interface Listener {
    }
}
