/*
 * Keeps one strategy per app id in a concurrent map, creates it on first lookup and registers each
 * new id with the native port. Lookup, release and obtain first call ByteBenchContext.preInit();
 * until that succeeds they return null or do nothing. An id of zero or below is replaced by the
 * context's aid. obtain looks up, or creates, the strategy for an id and asks it for an
 * IBTCStrategy of the given class. reportQuota needs no initialization and only forwards events to
 * BXAppLogCenter.
 */
package com.evnoza.runtime;

import android.util.Log;

import com.evnoza.center.BXAppLogCenter;
import com.evnoza.port.IBTCStrategy;
import com.evnoza.port.IByteBenchStrategy;
import com.evnoza.runtime.nativePort.BXStrategyManagePort;
import com.evnoza.strategy.ByteBenchStrategy;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BTCStrategyManagement {
    private static final String TAG = "BXStrategyManagement";

    /**
     * Filled only by createByteBenchStrategy and emptied only by releaseByteBenchStrategy; keys
     * are app ids after the non-positive fallback.
     */
    private ConcurrentHashMap<Integer, IByteBenchStrategy> mByteBenchStrategyMap;
    private BXStrategyManagePort mPort = new BXStrategyManagePort();

    private static volatile BTCStrategyManagement INSTANCE;

    /**
     * Returns the cached strategy or creates one. For example, aid -1 with a context aid of 1128
     * returns, or creates, the strategy for 1128.
     */
    public synchronized IByteBenchStrategy getByteBenchStrategy(int aid) {
        if (!ByteBenchContext.getInstance().preInit()) {
            return null;
        }

        if (aid <= 0) {
            Log.e(TAG, "invaild Strategy, appid:" + aid);
            aid = ByteBenchContext.getInstance().getAid();
        }

        if (mByteBenchStrategyMap.containsKey(aid)) {
            Log.d(TAG, "get Strategy, appid:" + aid);
            return mByteBenchStrategyMap.get(aid);
        }

        IByteBenchStrategy strategy;
        // Checks the map again under the class lock, so creation runs only while the id is still
        // absent.
        synchronized (BTCStrategyManagement.class) {
            if (!mByteBenchStrategyMap.containsKey(aid)) {
                strategy = createByteBenchStrategy(aid);
            } else {
                Log.d(TAG, "get Strategy, appid:" + aid);
                strategy = mByteBenchStrategyMap.get(aid);
            }
        }

        return strategy;
    }


    /**
     * Null is logged here when preInit fails; the same check runs again inside
     * getByteBenchStrategy(int).
     */
    public IByteBenchStrategy getByteBenchStrategy() {
        if (!ByteBenchContext.getInstance().preInit()) {
            return null;
        }

        int aid = ByteBenchContext.getInstance().getAid();
        Log.d(TAG, "get Strategy: " + aid);
        IByteBenchStrategy strategy = getByteBenchStrategy(aid);
        if (strategy == null) {
            Log.e(TAG, "strategy is nul");
        }
        return strategy;
    }

    private BTCStrategyManagement() {
        mByteBenchStrategyMap = new ConcurrentHashMap<>();
    }

    /**
     * Tells the native port about the id before the map insert, so every id in the map has been
     * passed to it; callers hold the class lock.
     */
    private IByteBenchStrategy createByteBenchStrategy(int aid) {
        if (!ByteBenchContext.getInstance().preInit()) {
            return null;
        }

        ByteBenchStrategy strategy = new ByteBenchStrategy(aid);
        mPort.createByteBenchStrategy(aid);
        mByteBenchStrategyMap.put(aid, strategy);
        Log.d(TAG, "create Strategy, appid:" + aid);
        return strategy;
    }

    /**
     * Lazily builds the single instance, checking again under the class lock so concurrent first
     * calls create only one.
     */
    public static BTCStrategyManagement getInstance() {
        if (INSTANCE == null) {
            synchronized (BTCStrategyManagement.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BTCStrategyManagement();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Uses the same non-positive id fallback as lookup; an unknown id is ignored, and a known one
     * is taken out of the map before its release() is called.
     */
    public void releaseByteBenchStrategy(int aid) {
        if (!ByteBenchContext.getInstance().preInit()) {
            return;
        }

        if (aid <= 0) {
            aid = ByteBenchContext.getInstance().getAid();
        }

        if (mByteBenchStrategyMap.containsKey(aid)) {
            Log.d(TAG, "release Strategy: " + aid);
            IByteBenchStrategy strategy = mByteBenchStrategyMap.remove(aid);
            if (strategy != null) {
                strategy.release();
            }
        }
    }

    public void reportQuota(String event, JSONObject data) {
        if (data == null) {
            return;
        }
        BXAppLogCenter.onEvent(event, data);
    }

    /**
     * Goes through getByteBenchStrategy, so asking for an id with no strategy yet creates one as a
     * side effect.
     */
    public <T extends IBTCStrategy> T obtain(Class<T> className, int aid) {
        if (!ByteBenchContext.getInstance().preInit()) {
            return null;
        }

        IByteBenchStrategy strategy = getByteBenchStrategy(aid);
        if (strategy == null) {
            return null;
        }
        return strategy.obtain(className);
    }

    public <T extends IBTCStrategy> T obtain(Class<T> className) {
        if (!ByteBenchContext.getInstance().preInit()) {
            return null;
        }

        IByteBenchStrategy strategy = getByteBenchStrategy(ByteBenchContext.getInstance().getAid());
        if (strategy == null) {
            return null;
        }
        return strategy.obtain(className);
    }
}
