/*
 * Stand-in for the TTNet invoker's Java bridge classes: the native bridge marker and the
 * runnables that hand a notification to its callback.
 */
package com.melveren.org.chromium.net.impl;

import com.bytedance.melveren.MelveRenCallback;

import java.util.Map;

class NativeBridge {
}

class NotifyRunnable implements Runnable {
    final TTInvokerAdapter.Listener listener;
    final Map<?, ?> params;

    NotifyRunnable(TTInvokerAdapter.Listener listener, Map<?, ?> params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        ((MelveRenCallback) listener).onNotify(0, params);
    }
}

class CodedNotifyRunnable implements Runnable {
    private final TTInvokerAdapter.CallbackContext context;
    private final int code;
    private final NotifyRunnable notification;

    CodedNotifyRunnable(TTInvokerAdapter.CallbackContext context, int code, NotifyRunnable notification) {
        this.context = context;
        this.code = code;
        this.notification = notification;
    }

    @Override
    public void run() {
        ((MelveRenCallback) context.listener).onNotify(code, notification.params);
    }
}
