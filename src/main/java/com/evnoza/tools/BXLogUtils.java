/*
 * Filters and routes tagged log messages using a static bitmask. Each writer method tests its own
 * bit against the configured level, builds a tag from the project prefix plus a tag string or a
 * class's simple name, and then either hands the text to an installed LogClient or writes it to
 * Android logcat. setUp sets the prefix, mask, client and logcat switch, and every writer reads
 * that shared static state. Calls made before setUp therefore use the default prefix "Bench-" and
 * warning level. When a client is installed it receives the message and the logcat switch is not
 * consulted.
 */
package com.evnoza.tools;

import android.util.Log;

public class BXLogUtils {

    /**
     * Public levels are cumulative masks: each sets its own bit plus the bits of every more severe
     * level, so DEBUG_LEVEL_I (0x07) is LOGE|LOGW|LOGI and DEBUG_LEVEL_N (0x00) lets nothing
     * through.
     */
    public static final byte DEBUG_LEVEL_N = 0x00;
    public static final byte DEBUG_LEVEL_E = 0x01;
    public static final byte DEBUG_LEVEL_W = 0x03;
    public static final byte DEBUG_LEVEL_I = 0x07;
    public static final byte DEBUG_LEVEL_D = 0x0F;
    public static final byte DEBUG_LEVEL_V = 0x1F;

    /**
     * Single bits that the writers test against DEBUG_LEVEL and pass to LogClient as the message
     * level.
     */
    private static byte LOGE = 0x01;
    private static byte LOGW = 0x02;
    private static byte LOGI = 0x04;
    private static byte LOGD = 0x08;
    private static byte LOGV = 0x10;

    /**
     * Active mask; with the default 0x03, w() passes because 0x02 & 0x03 is nonzero, while i() is
     * dropped because 0x04 & 0x03 is zero.
     */
    private static byte DEBUG_LEVEL = BXLogUtils.DEBUG_LEVEL_W;
    /**
     * Prepended directly to every tag; setUp adds the trailing dash itself.
     */
    private static String strProjectName = "Bench-";
    /**
     * When non-null, receives messages in place of logcat.
     */
    private static LogClient mLogOutput;
    /**
     * Consulted only when no client is installed, and by logMonitorInfo.
     */
    public static boolean mEnableLogcat = true;
    private static String AUTO_TEST_MONITOR = "monitorInfo";

    /**
     * Receives a single-bit level and the tag already joined to the message with no separator,
     * e.g. tag "Bench-Net" and message "ok" arrive as "Bench-Netok".
     */
    public interface LogClient {
        void Log(byte level, String info); // 日志输出交给外部程序
    }

    /**
     * Maps an android.util.Log priority to the matching cumulative mask; any other value, such as
     * Log.ASSERT, yields DEBUG_LEVEL_N, which silences every writer.
     */
    public static byte getLogLevel(int level) {
        switch (level) {
            case Log.VERBOSE:
                return DEBUG_LEVEL_V;
            case Log.DEBUG:
                return DEBUG_LEVEL_D;
            case Log.INFO:
                return DEBUG_LEVEL_I;
            case Log.WARN:
                return DEBUG_LEVEL_W;
            case Log.ERROR:
                return DEBUG_LEVEL_E;
            default:
                return DEBUG_LEVEL_N;
        }
    }

    /**
     * Inverse of getLogLevel, but only the exact mask constants match; any other byte, such as the
     * single bit 0x02, returns 0.
     */
    public static int getAndroidLogLevel(byte level) {
        switch (level) {
            case DEBUG_LEVEL_V:
                return Log.VERBOSE;
            case DEBUG_LEVEL_D:
                return Log.DEBUG;
            case DEBUG_LEVEL_I:
                return Log.INFO;
            case DEBUG_LEVEL_W:
                return Log.WARN;
            case DEBUG_LEVEL_E:
                return Log.ERROR;
            default:
                return 0;
        }
    }

    /**
     * Converts an android.util.Log priority before delegating, so passing Log.INFO stores 0x07.
     */
    public static void setUp(String strPrjName, int level) {
        setUp(strPrjName, getLogLevel(level));
    }

    /**
     * A null or empty name keeps the current prefix, while the level is always replaced.
     */
    public static void setUp(String strPrjName, byte level) {
        if (strPrjName != null && strPrjName.length() > 0) {
            strProjectName = strPrjName + "-";
        }
        DEBUG_LEVEL = level;
    }

    /**
     * The client and logcat switch are stored on every call, so passing a null client sends later
     * messages back to logcat.
     */
    public static void setUp(String strPrjName, int level, LogClient output, boolean enableLogcat) {
        setUp(strPrjName, level);
        mLogOutput = output;
        mEnableLogcat = enableLogcat;
    }

    /**
     * The caller's level only decides whether the message passes the mask; the message itself goes
     * to Log.v or to the client as LOGV.
     */
    public static void log(byte level, String strTag, String msg) {
        if ((level & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.v(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGV, strLog + msg);
            }
        }
    }

    /**
     * The writers share one shape: test the method's bit, build the prefixed tag, then send to the
     * client if one is set, otherwise to logcat if enabled.
     */
    public static void i(String strTag, String msg) {
        if ((LOGI & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.i(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGI, strLog + msg);
            }
        }
    }

    public static void d(String strTag, String msg) {
        if ((LOGD & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.d(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGD, strLog + msg);
            }
        }
    }

    public static void e(String strTag, String msg) {
        if ((LOGE & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGE, strLog + msg);
            }
        }
    }

    /**
     * The tag is passed as given, without the project prefix; on the client path tr must be
     * non-null because its message and stack trace are appended to the text.
     */
    public static void e(String strTag, String msg, Throwable tr) {
        if ((LOGE & DEBUG_LEVEL) != 0) {
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strTag, msg, tr);
                }
            } else {
                mLogOutput.Log(LOGE, new StringBuilder().append(strTag)
                                                        .append(msg)
                                                        .append(tr.getMessage())
                                                        .append("stack: ")
                                                        .append(Log.getStackTraceString(tr))
                                                        .toString());
            }
        }
    }


    public static void w(String strTag, String msg) {
        if ((LOGW & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGW, strLog + msg);
            }
        }
    }

    /**
     * Client text joins the prefixed tag, msg, tr.getMessage(), the literal "stack: " and the full
     * trace with no separators, so tr must be non-null on that path.
     */
    public static void w(String strTag, String msg, Throwable tr) {
        if ((LOGW & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + strTag;
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strLog, msg, tr);
                }
            } else {
                mLogOutput.Log(LOGW, new StringBuilder().append(strLog)
                                                        .append(msg)
                                                        .append(tr.getMessage())
                                                        .append("stack: ")
                                                        .append(Log.getStackTraceString(tr))
                                                        .toString());
            }
        }
    }

    /**
     * Gated by the caller's level but emitted at error priority, through Log.e or as LOGE to the
     * client.
     */
    public static void log(byte level, Class<?> cls, String msg) {
        if ((level & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGE, strLog + msg);
            }
        }
    }

    /**
     * Class-based writers use cls.getSimpleName() as the tag, so cls must be non-null, and an
     * anonymous class gives an empty name, leaving only the prefix.
     */
    public static void v(Class<?> cls, String msg) {
        if ((LOGV & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.v(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGV, strLog + msg);
            }
        }
    }

    public static void d(Class<?> cls, String msg) {
        if ((LOGD & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.d(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGD, strLog + msg);
            }
        }
    }

    public static void e(Class<?> cls, String msg) {
        if ((LOGE & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGE, strLog + msg);
            }
        }
    }

    public static void e(Class<?> cls, String msg, Throwable tr) {
        if ((LOGE & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.e(strLog, msg, tr);
                }
            } else {
                mLogOutput.Log(LOGE, new StringBuilder().append(strLog)
                                                        .append(msg)
                                                        .append(tr.getMessage())
                                                        .append("stack: ")
                                                        .append(Log.getStackTraceString(tr))
                                                        .toString());
            }
        }
    }

    public static void w(Class<?> cls, String msg) {
        if ((LOGW & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strLog, msg);
                }
            } else {
                mLogOutput.Log(LOGW, strLog + msg);
            }
        }
    }


    public static void w(Class<?> cls, String msg, Throwable tr) {
        if ((LOGW & DEBUG_LEVEL) != 0) {
            String strLog = strProjectName + cls.getSimpleName();
            if (mLogOutput == null) {
                if (mEnableLogcat) {
                    Log.w(strLog, msg, tr);
                }
            } else {
                mLogOutput.Log(LOGW, new StringBuilder().append(strLog)
                                                        .append(msg)
                                                        .append(tr.getMessage())
                                                        .append("stack: ")
                                                        .append(Log.getStackTraceString(tr))
                                                        .toString());
            }
        }
    }

    /**
     * The new Throwable records the stack at this call, so the returned trace starts with this
     * method's own frame.
     */
    public static String getStackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }

    /**
     * Writes only to logcat under the fixed AUTO_TEST_MONITOR tag and bypasses any installed
     * client; it needs both the debug bit and the logcat switch, and value must be non-null since
     * toString() is called on it.
     */
    public static void logMonitorInfo(String key, Object value) {
        if ((LOGD & DEBUG_LEVEL) == 0 || !mEnableLogcat) {
            return;
        }

        // Produces a line of the form key = value, e.g. "fps = 60".
        Log.d(AUTO_TEST_MONITOR, new StringBuilder().append(key)
                .append(" = ")
                .append(value.toString())
                .toString());

    }

}
