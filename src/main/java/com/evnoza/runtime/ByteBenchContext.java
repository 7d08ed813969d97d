/*
 * Process-wide singleton that holds the app and device settings ByteBench runs with, copied from a
 * ByteBenchConfiguration. Loading the class loads the native libraries, trying a second time if
 * the first load fails, and creates the instance. preInit is the gate other classes call: it
 * returns false until ByteBench reports init and supplies a configuration. It then, once and under
 * a lock, copies the fields, passes this object to the native port and starts the modules; a
 * runnable opens the database when runtime decision is on and then runs the native async init.
 * Before that, the getters return defaults.
 */
package com.evnoza.runtime;

import android.content.Context;

import com.evnoza.BXMonitorCenter;
import com.evnoza.BXRepoCenter;
import com.evnoza.ByteBenchConfiguration;
import com.evnoza.db.BXDBHelper;
import com.evnoza.netUtils.NetworkManager;
import com.evnoza.network.BXNetWorkController;
import com.evnoza.port.ByteBench;
import com.evnoza.port.nativePort.ApplogUtilsInvoker;
import com.evnoza.port.nativePort.LogcatInvoker;
import com.evnoza.runtime.nativePort.ByteBenchContextPort;
import com.evnoza.settings.LibraContext;
import com.evnoza.strategy.BXPitayaHandler;
import com.evnoza.strategy.BXVmsdkHandler;
import com.evnoza.strategy.ByteBenchFeatureCenter;
import com.evnoza.tools.BXByteBenchLibsLoader;
import com.evnoza.tools.BXLogUtils;
import com.evnoza.tools.IByteBenchStorage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import xs0.j_2;

public class ByteBenchContext {
    private static final String TAG = "ByteBench";

    private Context mContext = null;
    private String  mDeviceModel;
    private int     mStatus;
    private int     mAid;
    private int     mBid = 0;
    private String  mAppName;
    private String  mAppVersion;
    private long    mUpdateVersionCode;
    private String  mDid;
    private String  mUid;
    private boolean mIsOpenDebugTools = true;
    private boolean mIsLowDiskMemory = false;
    private String mBaseUrl;
    private String mWorkspace;
    /**
     * Set only after initByConfiguration returns, so a true value means every field has been
     * copied from the configuration.
     */
    private AtomicBoolean               mIsInit    = new AtomicBoolean(false);
    private ByteBenchContextPort        mPort      = new ByteBenchContextPort();
    private BXDBHelper                  mDBHandler;
    private boolean                     mIsOpenRuleEngine = false;
    private boolean                     mRefactor;
    private AtomicBoolean               mIsInitConfig = new AtomicBoolean(false);
    private boolean                     mPerformanceDetect = true;
    private boolean                     mBoe;
    private Map<String, String>         mLibraInfo;
    private IByteBenchStorage           mStorage;
    private boolean                     mIsOpenRuntimeDecision = true;
    /**
     * Default level used until a configuration supplies one during preInit.
     */
    private byte                        mLogLevel = 7;
    private boolean                     mOpenRealTimeDecision = true;

    static {
        // 首次加载失败时再尝试加载一次
        BXByteBenchLibsLoader.loadLibs();
        if (!BXByteBenchLibsLoader.isLibsLoaded()) {
            BXByteBenchLibsLoader.loadLibs();
        }
        // The instance is created even if both library loads failed.
        INSTANCE = new ByteBenchContext();
    }

    /**
     * Declared after the static block but without an initializer, so the instance assigned there
     * is kept.
     */
    private static volatile ByteBenchContext INSTANCE;

    private ByteBenchContext() {
    }

    public int getAid() {
        return mAid;
    }

    /**
     * A value set before preInit succeeds is overwritten by the configuration's aid in
     * initByConfiguration.
     */
    public void setAid(int aid) {
        this.mAid = aid;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getBaseUrl() {
        return this.mBaseUrl;
    }

    public int getBid() {
        return mBid;
    }

    public Context getContext() {
        return this.mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getDid() {
        return mDid;
    }

    public Map<String, String> getLibraInfo() {
        return mLibraInfo;
    }

    public byte getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(byte logLevel) {
        this.mLogLevel = logLevel;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public String getUid() {
        return mUid;
    }

    public long getUpdateVersionCode() {
        return mUpdateVersionCode;
    }

    public String getWorkspace() {
        return mWorkspace;
    }

    public boolean isInit() {
        return this.mIsInit.get();
    }

    public boolean isIsLowDiskMemory() {
        return mIsLowDiskMemory;
    }

    public boolean isIsOpenRuntimeDecision() {
        return mIsOpenRuntimeDecision;
    }

    public boolean isOpenDebugTools() {
        return mIsOpenDebugTools;
    }

    public boolean isOpenRuleEngine() {
        return mIsOpenRuleEngine;
    }

    /**
     * Also sets mIsInitConfig, recording that the rule engine setting was given explicitly.
     */
    public void setIsOpenRuleEngine(boolean isOpenRuleEngine) {
        this.mIsOpenRuleEngine = isOpenRuleEngine;
        this.mIsInitConfig.set(true);
    }

    public boolean isPerformanceDetect() {
        return mPerformanceDetect;
    }

    /**
     * The fast path reads the atomic flag without locking; the slow path checks again under this
     * object's lock. A missing configuration, or an exception during init, leaves the flag false,
     * so the next call tries again.
     */
    public boolean preInit() {
        if (!ByteBench.isInit()) {
            return false;
        }
        if (this.isInit()) {
            return true;
        }
        synchronized (this) {
            if (this.isInit()) {
                return true;
            }
            final ByteBenchConfiguration configuration = ByteBench.getConfiguration();
            if (configuration == null) {
                return false;
            } else {
                initByConfiguration(configuration);
                this.mIsInit.set(true);
                return true;
            }
        }
    }

    /**
     * Order matters: storage and networking are set up first, and the log level is applied to both
     * the Java and the native logger before the later modules start.
     */
    private void initAllModules() {
        BXRepoCenter.init(this.mContext);
        NetworkManager.getINSTANCE().init(this.mBaseUrl);
        // The libra value replaces the log-optimize setting only when the key is present; the
        // VMSDK handler starts only when the resulting value is "0".
        if (mLibraInfo != null && mLibraInfo.containsKey("strategy_log_optimize")) {
            LibraContext.logOptimizeRes = mLibraInfo.get("strategy_log_optimize");
        }
        if (LibraContext.logOptimizeRes.equals("0")) {
            BXVmsdkHandler.InitVmsdkHandler();
        }
        BXLogUtils.setUp(TAG, mLogLevel);
        LogcatInvoker.setLogLevel(mLogLevel);
        BXNetWorkController.init();
        ApplogUtilsInvoker.Init();
        BXMonitorCenter.init(this.mContext);
        BXPitayaHandler.InitPitayaHandler();
        ByteBenchFeatureCenter.init();
        mStorage = new IByteBenchStorage();
        new j_2(new Runnable() {
            @Override
            public void run() {
                // The database is opened only when runtime decision is on. On failure the shared
                // handler is set to null, and nativeInitAsync still runs afterwards in both cases.
                if (isIsOpenRuntimeDecision()) {
                    // open database
                    try {
                        mDBHandler = new BXDBHelper(mContext);
                        mDBHandler.getWritableDatabase();
                        BXDBHelper.setHander(mDBHandler);
                    } catch (Exception e) {
                        BXDBHelper.setHander(null);
                        BXLogUtils.e(TAG, "open database error");
                    }
                }
                mPort.nativeInitAsync();
            }
        }).start();
    }

    /**
     * Fields are copied before nativeInit(this), so the native side sees a filled context.
     * initAllModules runs last because it reads mContext, mBaseUrl, mLibraInfo and mLogLevel.
     */
    private void initByConfiguration(ByteBenchConfiguration configuration) {
        this.mContext = configuration.getContext();
        this.mDeviceModel = configuration.getDeviceModel();
        this.mStatus = configuration.getStatus();
        this.mAid = configuration.getAid();
        this.mAppName = configuration.getAppName();
        this.mAppVersion = configuration.getAppVersion();
        this.mUpdateVersionCode = configuration.getUpdateVersionCode();
        this.mDid = configuration.getDid();
        this.mUid = configuration.getUid();
        this.mLogLevel = configuration.getLogLevel();
        this.mIsOpenRuntimeDecision = configuration.isOpenRuntimeDecision();

        this.mWorkspace = configuration.getWorkspace();
        this.mBaseUrl = configuration.getBaseUrl();
        this.mLibraInfo = configuration.getLibraInfo();
        this.mIsOpenDebugTools = configuration.isOpenDebugTools();
        this.mIsLowDiskMemory = configuration.isLowDiskMemory();
        this.mPort.nativeInit(this);

        initAllModules();

        BXLogUtils.i(TAG, "ByteBench init");
    }

    /**
     * Never null once the class has loaded, but callers should gate on preInit before trusting the
     * field values.
     */
    public static ByteBenchContext getInstance() {
        return INSTANCE;
    }
}
