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
import java.util.Iterator;
import java.util.Map;

public final class TTInvokerAdapter implements AutoCloseable {
    /**
     * Stays null if constructing it throws LinkageError; the handle then stays 0, so checkState
     * stops every call before the bridge is used.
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

    public TTInvokerAdapter(long j) {
        try {
            this.bridge = new NativeBridge();
            // A LinkageError here is only logged; the adapter is still built, but every call then
            // reports API_UNAVAILABLE.
            this.nativeHandle = N.MW2DlkpM(j);
        } catch (LinkageError e) {
            ApmLogger.warn("TTInvokerAdapter", "Native TTInvokerAdapter API is unavailable", e);
        }
    }

    @CalledByNative
    public static Long createLong(long j) {
        return Long.valueOf(j);
    }

    @CalledByNative
    public static long getLongValue(Object obj) {
        return ((Long) obj).longValue();
    }

    // 1 = String, 2 = Long, 3 = nested array, 0 = unsupported
    @CalledByNative
    public static int getValueType(Object obj) {
        if (obj instanceof String) {
            return 1;
        }
        if (obj instanceof Long) {
            return 2;
        }
        return obj instanceof Object[] ? 3 : 0;
    }

    // Rebuilds a map from a flat key/value array; nested arrays become nested maps.
    public static HashMap toMap(Object[] objArr) {
        HashMap hashMap = new HashMap();
        // Keys sit at even indices and each value at the following odd index; for example ["a",
        // 1L, "b", ["c", "x"]] becomes {a=1, b={c=x}}.
        for (int i = 0; i < objArr.length; i += 2) {
            Object obj = objArr[i + 1];
            Object obj2 = objArr[i];
            if (obj instanceof Object[]) {
                obj = toMap((Object[]) obj);
            }
            hashMap.put(obj2, obj);
        }
        return hashMap;
    }

    @CalledByNative
    public static boolean setResult(Object obj, Object[] objArr) {
        try {
            Map map = (Map) obj;
            // Existing contents are discarded so the map holds only the native result; any
            // RuntimeException, such as obj not being a Map, is caught and reported as false.
            map.clear();
            for (int i = 0; i < objArr.length; i += 2) {
                Object obj2 = objArr[i + 1];
                Object obj3 = objArr[i];
                if (obj2 instanceof Object[]) {
                    obj2 = toMap((Object[]) obj2);
                }
                map.put(obj3, obj2);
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
    public final int addListener(int i, @NonNull MelveRenCallback melveRenCallback, @NonNull Handler handler) {
        CallbackContext callbackContext = new CallbackContext(melveRenCallback, handler);
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            IdentityHashMap identityHashMap = (IdentityHashMap) this.listenerMap.get(i);
            if (identityHashMap != null && identityHashMap.containsKey(null)) {
                return MelveRenInvokerStatus.LISTENER_ALREADY_REGISTERED.getValue();
            }
            NativeBridge nativeBridge = this.bridge;
            long j = this.nativeHandle;
            nativeBridge.getClass();
            int Muin6L3m = N.Muin6L3m(j, i, callbackContext);
            // The context is recorded only when the native call returns 0, so a failed
            // registration leaves the id free for another attempt.
            if (Muin6L3m == 0) {
                if (identityHashMap == null) {
                    identityHashMap = new IdentityHashMap();
                    this.listenerMap.put(i, identityHashMap);
                }
                identityHashMap.put(null, callbackContext);
            }
            return Muin6L3m;
        }
    }

    /**
     * Returns INVALID_PARAMS when toArray rejects the map; a null callback passes a null context,
     * and the handle is read under the lock but used after the lock is released.
     */
    public final int invoke(int i, @Nullable Map map, @Nullable MelveRenCallback melveRenCallback, @Nullable Handler handler) {
        Object[] array = toArray(map);
        if (array == null) {
            return MelveRenInvokerStatus.INVALID_PARAMS.getValue();
        }
        CallbackContext callbackContext = melveRenCallback == null ? null : new CallbackContext(melveRenCallback, handler);
        long j;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            j = this.nativeHandle;
        }
        NativeBridge nativeBridge = this.bridge;
        nativeBridge.getClass();
        return N.MBkJlPfi(j, i, array, callbackContext);
    }

    /**
     * Same flow as invoke, except the operation is chosen by name rather than by numeric id.
     */
    public final int invokeByName(@NonNull String str, @Nullable Map map, @Nullable MelveRenCallback melveRenCallback, @Nullable Handler handler) {
        Object[] array = toArray(map);
        if (array == null) {
            return MelveRenInvokerStatus.INVALID_PARAMS.getValue();
        }
        CallbackContext callbackContext = melveRenCallback == null ? null : new CallbackContext(melveRenCallback, handler);
        long j;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            j = this.nativeHandle;
        }
        NativeBridge nativeBridge = this.bridge;
        nativeBridge.getClass();
        return N.MqP2pgqN(j, str, array, callbackContext);
    }

    @Override
    public final void close() {
        long j;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            long j2 = this.nativeHandle;
            this.nativeHandle = 0L;
            this.listenerMap.clear();
            j = j2;
        }
        if (j != 0) {
            NativeBridge nativeBridge = this.bridge;
            nativeBridge.getClass();
            N.MVzWKO49(j);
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
    public final int removeListener(int i) {
        long j;
        long j2;
        synchronized (this) {
            int checkState = checkState();
            if (checkState != 0) {
                return checkState;
            }
            IdentityHashMap identityHashMap = (IdentityHashMap) this.listenerMap.get(i);
            CallbackContext callbackContext = identityHashMap == null ? null : (CallbackContext) identityHashMap.remove(null);
            if (callbackContext == null) {
                return MelveRenInvokerStatus.LISTENER_NOT_REGISTERED.getValue();
            }
            j = this.nativeHandle;
            j2 = callbackContext.nativeListenerHandle;
            callbackContext.nativeListenerHandle = 0L;
            // Dropping the emptied inner map lets a later addListener create a fresh one for this
            // id.
            if (identityHashMap.isEmpty()) {
                this.listenerMap.remove(Integer.valueOf(i));
            }
        }
        NativeBridge nativeBridge = this.bridge;
        nativeBridge.getClass();
        return N.MAD7swq7(j, i, j2);
    }

    // Flattens a map into a key/value array for native code; returns null on unsupported keys or values.
    public static Object[] toArray(Map<?, ?> map) {
        // A null map counts as no parameters rather than as invalid ones.
        if (map == null) {
            return new Object[0];
        }
        Object[] objArr = new Object[map.size() * 2];
        Iterator it = map.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Keys must be non-empty Strings; any other key makes the whole map invalid.
            if ((key instanceof String) && !((String) key).isEmpty()) {
                // Integers are widened to Long so native code sees one integer type; for example
                // {"id": 5} flattens to ["id", 5L].
                if (value instanceof Integer) {
                    value = Long.valueOf(((Integer) value).longValue());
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
                int i2 = i + 1;
                objArr[i] = key;
                i = i2 + 1;
                objArr[i2] = value;
                continue;
            }
            return null;
        }
        return objArr;
    }

    /**
     * Pairs a callback with the Handler its notifications are posted to, plus the native listener
     * handle that removeListener passes back to native code.
     */
    public final class CallbackContext {
        public final Handler handler;
        public final Listener listener;
        public long nativeListenerHandle;

        public CallbackContext(MelveRenCallback melveRenCallback, Handler handler) {
            this.listener = melveRenCallback;
            this.handler = handler;
        }

        @CalledByNative
        public void dispatchNotify(int i, Object[] objArr) {
            NotifyRunnable notifyRunnable = new NotifyRunnable(this.listener, TTInvokerAdapter.toMap(objArr));
            // A non-zero code wraps the notification in CodedNotifyRunnable together with this
            // context; code 0 posts the plain notification.
            Runnable codedNotifyRunnable = i == 0 ? notifyRunnable : new CodedNotifyRunnable(this, i, notifyRunnable);
            // Without a handler the notification runs on the calling thread. Handler.post returns
            // false once the Looper has quit, so the notification is dropped and only logged.
            if (this.handler == null) {
                codedNotifyRunnable.run();
                return;
            }
            if (this.handler.post(codedNotifyRunnable)) {
                return;
            }
            ApmLogger.error("TTInvokerAdapter", "Could not post TTInvokerAdapter callback: callback Looper has stopped");
        }

        @CalledByNative
        public void setNativeListenerHandle(long j) {
            this.nativeListenerHandle = j;
        }
    }

    public interface Listener {
    }
}
