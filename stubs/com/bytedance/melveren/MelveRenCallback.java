/* Stand-in for the TTNet invoker's callback: told each notification with its code (0 for a plain one). */
package com.bytedance.melveren;

import com.melveren.org.chromium.net.impl.TTInvokerAdapter;

import java.util.Map;

public interface MelveRenCallback extends TTInvokerAdapter.Listener {
    void onNotify(int code, Map<?, ?> params);
}
