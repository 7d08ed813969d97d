/*
 * Collects facts about the Android device and the running process: build properties, CPU cores and
 * peak frequency, OpenGL strings through native calls, screen geometry, memory, storage, HDR and
 * HEVC encoder support, and signs of root access. Most values come from system services, Build
 * fields, or text files under /proc and /sys, which parseFileForValue and extractValue turn into
 * numbers. Failures are mostly absorbed and reported as -1 (DEVICEINFO_UNKNOWN or INVALID_VALUE),
 * 0, an empty string or null rather than thrown. getDeviceFeature returns one value per key and
 * keeps CPU, GPU and screen results in static caches that are filled on first use and never
 * cleared. getAllDeviceInfoToBundle and getAllDeviceInfoToJson gather many values in one pass, and
 * the GPU strings are only available once BXByteBenchLibsLoader reports the native libraries
 * loaded.
 */
package com.evnoza.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.evnoza.ByteBenchBundle;
import com.evnoza.tools.BXByteBenchLibsLoader;
import com.evnoza.tools.BXLogUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * <p/>
 * Device Tool
 ***/
public class BXDeviceInfo {

    public static class MemoryInfo {
        private long totalSize;
        private long availableSize;

        public long getAvailableSize() {
            return availableSize;
        }

        public long getTotalSize() {
            return totalSize;
        }
    }

    /**
     * Filled only by getGpuInfo from the native OpenGL queries, so every field holds whatever
     * string the native side returned.
     */
    public static class GPUInfo {
        private String glRenderer;
        private String glVendor;
        private String glVersion;
        private String glExtensions;

        public String getGlExtensions() {
            return glExtensions;
        }

        public String getGlRenderer() {
            return glRenderer;
        }

        public String getGlVendor() {
            return glVendor;
        }

        public String getGlVersion() {
            return glVersion;
        }
    }

    /**
     * Built by getCpuInfo, where freq is the kHz value from getCPUMaxFreqKHz multiplied by 1000;
     * an unknown -1 therefore arrives here as -1000.
     */
    public static class CPUInfo {
        private String model;
        private int freq;
        private int coreNums;

        public int getCoreNums() {
            return coreNums;
        }

        public int getFreq() {
            return freq;
        }

        public String getModel() {
            return model;
        }
    }

    public static class ScreenInfo {
        private int width;
        private int height;
        private int dpi;

        public int getDpi() {
            return dpi;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

    }

    /**
     * Filled by getStorageInfo; sizes are in bytes or -1 when unknown, and isExternalStorage is
     * the 1/0 flag from isExternalStorage(Context).
     */
    public static class StorageInfo {
        private long totalInternalSize;
        private long availableInternalSize;
        private long totalExternalSize;
        private long availableExternalSize;
        private long appStorageSize;
        private int isExternalStorage;

        public long getAppStorageSize() {
            return appStorageSize;
        }

        public long getAvailableExternalSize() {
            return availableExternalSize;
        }

        public long getAvailableInternalSize() {
            return availableInternalSize;
        }

        public long getTotalExternalSize() {
            return totalExternalSize;
        }

        public long getTotalInternalSize() {
            return totalInternalSize;
        }

        public int isExternalStorage() {
            return isExternalStorage;
        }
    }

    /**
     * Starts with versionCode 0 and versionName null, which getVersionInfo returns unchanged when
     * the package is not found.
     */
    public static class VersionInfo {
        private long versionCode;
        private String versionName;

        public long getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    /**
     * Every field starts at -1 so a value that could not be read stays distinguishable from a real
     * count; vmPeak and vmSize hold the kB figures from /proc/<pid>/status.
     */
    public static class ThreadOOMInfo {
        private long vmPeak = -1;
        private long vmSize = -1;
        private long maxFdCount = -1;
        private long fdCount = -1;
        private int threadCount = -1;

        public long getFdCount() {
            return fdCount;
        }

        public long getMaxFdCount() {
            return maxFdCount;
        }

        public int getThreadCount() {
            return threadCount;
        }

        public long getVmPeak() {
            return vmPeak;
        }

        public long getVmSize() {
            return vmSize;
        }
    }

    /**
     * Size of the single read used on a cpuinfo_max_freq file, which holds one short decimal
     * number.
     */
    private static final int BUFFER_SIZE = 128;
    /**
     * parseFileForValue reads only this many bytes with one read call, so a keyword that appears
     * later in the file is not found.
     */
    private static final int FILE_BUFFER_SIZE = 1024;
    private static final int INVALID_VALUE = -1;
    /**
     * Converts the MHz value from /proc/cpuinfo into kHz.
     */
    private static final int CPU_COEFFICIENT = 1000;
    /**
     * Converts the kB figures in /proc/meminfo into bytes.
     */
    private static final int MEMORY_COEFFICIENT = 1024;
    /**
     * Lazy caches shared by all getDeviceFeature calls; once set they are reused for the life of
     * the process, so screen values reflect the first call.
     */
    private static BXDeviceInfo.GPUInfo cachedGpuInfo = null;
    private static BXDeviceInfo.CPUInfo cachedCpuInfo = null;
    private static BXScreenInfo cachedScreenInfo = null;

    /**
     * Public marker for an unknown size or count, with the same value as INVALID_VALUE.
     */
    public static final int DEVICEINFO_UNKNOWN = -1;

    private static <T> boolean isEmpty(Collection<T> value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        return false;
    }

    private static boolean isEmpty(String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Treats null and "" as equal to each other, so equal(null, "") is true while equal("a", null)
     * is false.
     */
    private boolean equal(String src, String dst) {
        return (isEmpty(src) && isEmpty(dst)) || (src != null && src.equals(dst));
    }

    private BXDeviceInfo() {
    }

    /**
     * Asks StorageStatsManager for the total bytes of the primary storage volume. A null volume
     * UUID means the default internal volume, so UUID_DEFAULT is passed; otherwise the string is
     * parsed with UUID.fromString. Any exception, including a string that is not a valid UUID,
     * makes the method return 0 rather than -1.
     */
    public static long GetDeviceStorageSize(Context context) {
        try {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            return storageStatsManager.getTotalBytes(storageManager.getPrimaryStorageVolume().getUuid() == null
                    ? StorageManager.UUID_DEFAULT
                    : UUID.fromString(storageManager.getPrimaryStorageVolume().getUuid()));
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Keys accepted by getDeviceFeature; any other key falls through to the default case and
     * yields "".
     */
    public static final String Max_Freq = "max_freq";
    public static final String Core_Nums = "core_nums";
    public static final String GLRenderer = "glRenderer";
    public static final String GLVendor = "glVendor";
    public static final String GLVersion = "glVersion";
    public static final String GLExtensions = "glExtensions";

    public static final String Density_Dpi = "density_dpi";
    public static final String Density = "density";
    public static final String Height_Dpi = "height_dpi";
    public static final String Width_Dpi = "width_dpi";
    public static final String Screen_Height = "screen_height";
    public static final String Screen_Width = "screen_width";
    public static final String Screen_Inch = "screen_inch";
    public static final String HDR_Capability = "HDR_Capability";

    public static final String Cpu_Abi_List = "cpu_abi_list";
    public static final String Brand_Name = "brand_name";

    public static final String Model_Name = "model_name";

    /**
     * Prefers the user-visible device name from global settings; when it is null or empty, returns
     * manufacturer and model joined by a space.
     */
    public static String GetGlobalDeviceName(Context context) {
        String deviceName = "";
        deviceName = Settings.Global.getString(
                context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (deviceName == null || deviceName.isEmpty()) {
            return Build.MANUFACTURER + " " + Build.MODEL;
        } else {
            return deviceName;
        }
    }

    /**
     * Maps a feature key to a single value, returned as Object whose boxed type depends on the key
     * (Integer for frequency and cores, String for names, the screen fields' types for screen
     * keys). CPU, GPU and screen data are each computed at most once and then served from the
     * static caches. GPU data can be null when the native libraries are not loaded, so those
     * branches fall back to "" and retry on the next call.
     */
    public static Object getDeviceFeature(String featureName, Context context) {
        Object deviceFeature = "";
        BXDeviceInfo.GPUInfo gpuInfo = null;
        switch (featureName) {
            case Max_Freq:
                if (cachedCpuInfo == null) {
                    cachedCpuInfo = BXDeviceInfo.getCpuInfo();
                }
                // The frequency here is in Hz, because getCpuInfo has already multiplied the kHz
                // figure by 1000.
                deviceFeature = cachedCpuInfo.getFreq();
                break;
            case Core_Nums:
                if (cachedCpuInfo == null) {
                    cachedCpuInfo = BXDeviceInfo.getCpuInfo();
                }
                deviceFeature = cachedCpuInfo.getCoreNums();
                break;
            case Model_Name:
                if (cachedCpuInfo == null) {
                    cachedCpuInfo = BXDeviceInfo.getCpuInfo();
                }
                deviceFeature = cachedCpuInfo.getModel();
                break;

            case GLRenderer: {
                if (cachedGpuInfo == null) {
                    cachedGpuInfo = BXDeviceInfo.getGpuInfo();
                }
                gpuInfo = cachedGpuInfo;
                // getGpuInfo returns null without native libraries, so the cache can still be null
                // after the lazy fill.
                deviceFeature = (gpuInfo != null) ? gpuInfo.getGlRenderer() : "";

            }
            break;
            case GLVendor: {
                if (cachedGpuInfo == null) {
                    cachedGpuInfo = BXDeviceInfo.getGpuInfo();
                }
                gpuInfo = cachedGpuInfo;
                deviceFeature = (gpuInfo != null) ? gpuInfo.getGlVendor() : "";

            }
            break;
            case GLVersion: {
                if (cachedGpuInfo == null) {
                    cachedGpuInfo = BXDeviceInfo.getGpuInfo();
                }
                gpuInfo = cachedGpuInfo;
                deviceFeature = (gpuInfo != null) ? gpuInfo.getGlVersion() : "";

            }
            break;
            case GLExtensions: {
                if (cachedGpuInfo == null) {
                    cachedGpuInfo = BXDeviceInfo.getGpuInfo();
                }
                gpuInfo = cachedGpuInfo;
                deviceFeature = (gpuInfo != null) ? gpuInfo.getGlExtensions() : "";

            }
            break;
            case Brand_Name:
                deviceFeature = BXDeviceInfo.getDeviceBrand();
                break;

            case Screen_Height:
                if (null == cachedScreenInfo) {
                    // Screen values all come from the same cached BXScreenInfo, so the first call
                    // decides the numbers for every later screen key.
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.physicalHeight;
                break;
            case Screen_Width:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.physicalWidth;
                break;
            case Screen_Inch:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.screenInch;
                break;
            case Cpu_Abi_List:
                deviceFeature = BXDeviceInfo.getSupportABIS();
                break;
            case Width_Dpi:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.widthDpi;
                break;

            case Height_Dpi:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.heightDpi;
                break;

            case Density:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.density;
                break;

            case Density_Dpi:
                if (null == cachedScreenInfo) {
                    cachedScreenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
                }
                deviceFeature = cachedScreenInfo.densityDpi;
                break;

            default:
                break;
        }
        return deviceFeature;
    }

    /**
     * Runs the command and reports success only if it prints at least one line on standard output;
     * "which su" prints a path only when su is found. Any exception, such as a missing binary,
     * counts as failure.
     */
    private static boolean canExecuteCommand(final String command) {
        boolean executedSuccesfully;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            executedSuccesfully = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
        } catch (Exception ignore) {
            executedSuccesfully = false;
        } finally {
            if (process != null) {
                // Destroying the process ensures no child is left running after the first line has
                // been read.
                process.destroy();
            }
        }

        return executedSuccesfully;
    }

    /**
     * Closes without throwing; a close failure is only printed, so callers can use it in finally
     * blocks.
     */
    private static void closeSafety(Closeable item) {
        try {
            if (item != null) {
                item.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Parses the first number found on the line starting at index.
    private static int extractValue(final byte[] data, int index) {
        // Scans forward from index until the end of the current line. The first run of digits is
        // parsed, so for "MemTotal:  3809000 kB" starting at the last 'l' of the keyword the
        // result is 3809000.
        while (index < data.length) {
            if (data[index] == '\n') {
                break;
            } else if (Character.isDigit(data[index])) {
                int start = index;
                index++;
                while (index < data.length && Character.isDigit(data[index])) {
                    index++;
                }
                // A digit run too long for an int makes parseInt throw NumberFormatException,
                // which parseFileForValue catches and turns into INVALID_VALUE.
                return Integer.parseInt(new String(data, 0, start, index - start));
            }
            index++;
        }

        // Reached when a newline or the end of the data comes before any digit.
        return INVALID_VALUE;
    }

    /**
     * Writes the same key names as getAllDeviceInfoToJson, but only this subset; device storage,
     * device name, SoC and HDR data are not added here.
     */
    public static void getAllDeviceInfoToBundle(Context context, ByteBenchBundle params) {
        //存储
        params.setLong("app_storage_size", BXDeviceInfo.getAppStorageSize(context));

        //手机信息
        params.setString("model", BXDeviceInfo.getDeviceModel());
        params.setInt("os_api_level", BXDeviceInfo.getOSAPILevel());
        params.setString("device", BXDeviceInfo.getDevcie());
        params.setString("brand", BXDeviceInfo.getDeviceBrand());
        params.setString("product", BXDeviceInfo.getDevcieProduct());
        params.setString("os_version", BXDeviceInfo.getOSVersion());
        params.setString("board", BXDeviceInfo.getDeviceBoard());
        params.setString("hardware", BXDeviceInfo.getDeviceHardware());
        params.setString("abis", BXDeviceInfo.getSupportABIS());


        //屏幕
        BXScreenInfo screenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
        params.setInt("screen_width", screenInfo.physicalWidth);
        params.setInt("screen_height", screenInfo.physicalHeight);
        params.setFloat("width_dpi", screenInfo.widthDpi);
        params.setFloat("height_dpi", screenInfo.heightDpi);
        params.setFloat("density", screenInfo.density);
        params.setFloat("density_dpi", screenInfo.densityDpi);
        params.setDouble("screen_inch", screenInfo.screenInch);

        //内存
        params.setLong("memory_total_size", BXDeviceInfo.getTotalMemory(context));

        //磁盘
        params.setLong("storage_total_external_size", BXDeviceInfo.getTotalExternalStorageSize());
        params.setLong("storage_total_internal_size", BXDeviceInfo.getTotalInternalStorageSize());


    }

    /**
     * Builds one JSON snapshot of the device. A putOpt with a null value leaves that key out. Any
     * exception stops filling at that point and returns the keys added so far, so a consumer must
     * expect missing keys.
     */
    public static JSONObject getAllDeviceInfoToJson(Context context) {
        JSONObject info = new JSONObject();
        try {

            //存储
            info.putOpt("app_storage_size", BXDeviceInfo.getAppStorageSize(context));

            //手机信息
            info.putOpt("model", android.os.Build.MODEL);
            info.putOpt("os_api_level", android.os.Build.VERSION.SDK_INT);
            info.putOpt("device", android.os.Build.DEVICE);
            info.putOpt("brand", android.os.Build.BRAND);
            info.putOpt("product", android.os.Build.PRODUCT);
            info.putOpt("os_version", android.os.Build.VERSION.RELEASE);
            info.putOpt("board", android.os.Build.BOARD);
            info.putOpt("hardware", android.os.Build.HARDWARE);
            info.putOpt("abis", BXDeviceInfo.getSupportABIS());

            //屏幕
            BXScreenInfo screenInfo = BXDeviceInfo.getPhysicalScreenSize(context);
            info.putOpt("screen_width", screenInfo.physicalWidth);
            info.putOpt("screen_height", screenInfo.physicalHeight);
            info.putOpt("width_dpi", screenInfo.widthDpi);
            info.putOpt("height_dpi", screenInfo.heightDpi);
            info.putOpt("density", screenInfo.density);
            info.putOpt("density_dpi", screenInfo.densityDpi);
            info.putOpt("screen_inch", screenInfo.screenInch);

            //内存
            info.putOpt("memory_total_size", BXDeviceInfo.getTotalMemory(context));

            //磁盘
            info.putOpt("storage_total_external_size", BXDeviceInfo.getTotalExternalStorageSize());
            info.putOpt("storage_total_internal_size", BXDeviceInfo.getTotalInternalStorageSize());

            //磁盘
            info.putOpt("device_storage_size", GetDeviceStorageSize(context));
            info.putOpt("device_name", GetGlobalDeviceName(context));
            info.putOpt("soc_manufacturer", getSocManufacturer());
            info.putOpt("soc_model", getSocModel());

            //HDR
            info.put("hdr_feature", getHDRSupportFeature(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return info;

    }

    /**
     * Build.SOC_MANUFACTURER exists only from Android 12 (API S), so older releases report "".
     */
    private static String getSocManufacturer() {
        String soc_manufacturer = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            soc_manufacturer = Build.SOC_MANUFACTURER;
        }

        return soc_manufacturer;
    }

    private static String getSocModel() {
        String soc_model = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            soc_model = Build.SOC_MODEL;
        }
        return soc_model;
    }

    /**
     * Always returns DEVICEINFO_UNKNOWN (-1) without looking at the context.
     */
    public static long getAppStorageSize(Context context) {
        return DEVICEINFO_UNKNOWN;
    }

    /**
     * Always returns DEVICEINFO_UNKNOWN (-1).
     */
    public static long getAvailableExternalStorageSize() {
        return DEVICEINFO_UNKNOWN;
    }

    /**
     * Measures free space on the file system holding Environment.getDataDirectory(), using StatFs
     * through getDirectoryAvailableSize.
     */
    public static long getAvailableInternalStorageSize() {
        if (Environment.getDataDirectory() != null) {
            return getDirectoryAvailableSize(Environment.getDataDirectory().getPath());
        } else {
            return DEVICEINFO_UNKNOWN;
        }
    }

    /**
     * Returns available RAM in bytes from ActivityManager. /proc/meminfo is read only when the
     * ActivityManager service is missing, which leaves memory at -1.
     */
    @TargetApi(16)
    public static long getAvailableMemory(Context context) {
        long memory = DEVICEINFO_UNKNOWN;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            memory = memoryInfo.availMem;
        }

        if (memory == DEVICEINFO_UNKNOWN) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream("/proc/meminfo");
                // MemAvailable is in kB, so 2000000 kB becomes 2048000000 bytes; a failed parse
                // gives -1 × 1024 = -1024 rather than -1.
                memory = (long) parseFileForValue("MemAvailable", fs) * MEMORY_COEFFICIENT;
            } catch (Exception exp) {
            } finally {
                BXDeviceInfo.closeSafety(fs);
            }
        }

        return memory;
    }

    /**
     * Takes the highest cpuinfo_max_freq across all cores (those files are in kHz). If none can be
     * read, it uses "cpu MHz" from /proc/cpuinfo times 1000. Finally, any value with six or more
     * digits is divided by 1000.
     */
    public static int getCPUMaxFreqKHz() {
        int maxFreq = DEVICEINFO_UNKNOWN;
        try {
            int freq = DEVICEINFO_UNKNOWN;
            // getNumberOfCPUCores is re-evaluated on every iteration, and a result of -1 skips the
            // loop entirely.
            for (int i = 0; i < getNumberOfCPUCores(); i++) {
                String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File cpuInfoMaxFreqFile = new File(filename);
                if (cpuInfoMaxFreqFile.exists()) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                    try {
                        // One read of up to 128 bytes; the file content is a single decimal number
                        // followed by a newline.
                        stream.read(buffer);
                        int endIndex = 0;

                        // Trim the first number out of the byte buffer.
                        while (endIndex < BUFFER_SIZE && Character.isDigit(buffer[endIndex])) {
                            endIndex++;
                        }
                        // An unreadable or empty file gives an empty string here; parseInt then
                        // throws, and the NumberFormatException handler skips just that core.
                        Integer m = Integer.parseInt(new String(buffer, 0, endIndex));

                        if (m > freq) {
                            freq = m;
                        }
                    } catch (NumberFormatException e) {
                    } finally {
                        stream.close();
                    }
                }
            }

            // Fallback path; a missing /proc/cpuinfo throws FileNotFoundException, which the outer
            // IOException handler swallows, leaving the result at -1.
            if (freq == DEVICEINFO_UNKNOWN) {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                try {
                    // A failed parse gives -1 × 1000 = -1000, which never beats -1, so freq stays
                    // unknown.
                    int freqBound = parseFileForValue("cpu MHz", stream) * CPU_COEFFICIENT;
                    if (freqBound > freq) {
                        freq = freqBound;
                    }
                } finally {
                    stream.close();
                }
            }

            maxFreq = freq;
        } catch (IOException e) {
        }

        int CpuKHzGuess = maxFreq;
        // Digit-count scaling: 2841600 has 7 digits and becomes 2841, 800000 has 6 and becomes
        // 800, while 99999 and -1 are returned unchanged.
        boolean isUnit = String.valueOf(maxFreq).length() >= 6;
        if (isUnit) {
            CpuKHzGuess = maxFreq / CPU_COEFFICIENT;
        }
        return CpuKHzGuess;
    }

    /**
     * Accepts entry names that are "cpu" followed only by digits, such as cpu0 or cpu12, and
     * rejects cpufreq and cpuidle; a bare "cpu" also passes because the digit loop does not run.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (!Character.isDigit(path.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    private static int getCoresFromCPUFileList() {
        // listFiles returns null if the directory cannot be listed; the resulting
        // NullPointerException is caught in getNumberOfCPUCores, which then reports -1.
        return new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
    }

    /**
     * Parses kernel CPU range text of the exact form "0-N" into N+1 cores, so "0-7" gives 8. A
     * single "0", a list like "0-3,5" or null all give -1.
     */
    public static int getCoresFromFileString(String str) {
        if (str != null && str.matches("0-[\\d]+$")) {
            return Integer.valueOf(str.substring(2)) + 1;
        }
        return -1;
    }

    /**
     * Reads only the first line of the file and hands it to getCoresFromFileString; an unreadable
     * file gives -1.
     */
    private static int getCoresFromFileInfo(String filePath) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String fileContents = buf.readLine();
            return getCoresFromFileString(fileContents);
        } catch (IOException e) {
            return -1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tries three sources in order, stopping at the first that is not -1: the "possible" range,
     * the "present" range, then a count of cpuN directories. Security and null-pointer failures
     * leave -1.
     */
    public static int getNumberOfCPUCores() {
        int cores = -1;
        try {
            cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (cores == -1) {
                cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }
            if (cores == -1) {
                cores = getCoresFromCPUFileList();
            }
        } catch (SecurityException e) {
        } catch (NullPointerException e) {
        }

        return cores;
    }

    /**
     * Picks how the supported ABI list is formatted; IMPL is fixed to LolilopImpl, so the newer
     * SUPPORTED_ABIS array is what gets reported.
     */
    @TargetApi(21)
    public static class SupportABISCompat {

        public static class BaseImpl {

            private BaseImpl() {
            }

            public String getSupportABIS() {
                String abi = "";
                // Legacy format joins the primary and secondary ABI with one underscore and no
                // trailing separator.
                abi = Build.CPU_ABI + "_" + Build.CPU_ABI2;
                return abi;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public static class LolilopImpl extends BaseImpl {

            private LolilopImpl() {
                super();
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public String getSupportABIS() {
                String abi = "";

                String[] arr = android.os.Build.SUPPORTED_ABIS;

                if (arr == null) {
                    return abi;
                }

                // Each ABI is followed by "_", so arm64-v8a and armeabi-v7a give
                // "arm64-v8a_armeabi-v7a_" with a trailing underscore.
                for (String s : arr) {
                    abi = abi + s + "_";
                }

                return abi;
            }
        }

        static final BaseImpl IMPL = new LolilopImpl();

        public static String getSupportABIS() {
            return IMPL.getSupportABIS();
        }
    }

    public static String getSupportABIS() {
        return SupportABISCompat.getSupportABIS();
    }

    /**
     * Each call re-reads the model, frequency and core count; getDeviceFeature is what keeps a
     * cached copy.
     */
    public static BXDeviceInfo.CPUInfo getCpuInfo() {
        BXDeviceInfo.CPUInfo cpuInfo = new BXDeviceInfo.CPUInfo();
        cpuInfo.model = BXDeviceInfo.getCpuModel();
        cpuInfo.freq = BXDeviceInfo.getCPUMaxFreqKHz() * 1000;//KHz转换为Hz
        cpuInfo.coreNums = BXDeviceInfo.getNumberOfCPUCores();
        return cpuInfo;
    }

    public static String getCpuModel() {
        // With native libraries loaded, the native model name is used and /proc/cpuinfo is not
        // read.
        if (BXByteBenchLibsLoader.isLibsLoaded()) {
            return nativeGetCpuModelName();
        }

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                // Make sure we have not one of these empty or commented lines
                if (line.contains(":")) {
                    String[] pairs = line.split(":");
                    // The first line whose key contains "Hardware" wins; the returned value is the
                    // text after the first colon, including its leading whitespace.
                    if (pairs[0].contains("Hardware")) {
                        return pairs[1];
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSafety(bufferedReader);
        }

        // Reached when no Hardware line exists or reading failed; Build.HARDWARE is the final
        // fallback.
        if (BXByteBenchLibsLoader.isLibsLoaded()) {
            return nativeGetCpuModelName();
        } else {
            return Build.HARDWARE;
        }
    }

    private static native String nativeGetCpuModelName();

    /**
     * These natives must be called in order: nativeGPUInfoInit before any getter, and
     * nativeGPUInfoRelease afterwards, as getGpuInfo does.
     */
    private static native void nativeGPUInfoInit();

    private static native void nativeGPUInfoRelease();

    private static native String nativeGetGLRenderer();

    private static native String nativeGetGLVendor();

    private static native String nativeGetGLExtensions();

    private static native String nativeGetGLVersion();

    /**
     * Brackets the four native getters between init and release. It returns null, not an empty
     * GPUInfo, when the libraries are not loaded, so callers must null-check.
     */
    private static BXDeviceInfo.GPUInfo getGpuInfo() {
        BXDeviceInfo.GPUInfo gpuInfo = new BXDeviceInfo.GPUInfo();

        if (BXByteBenchLibsLoader.isLibsLoaded()) {
            nativeGPUInfoInit();
            gpuInfo.glExtensions = nativeGetGLExtensions();
            gpuInfo.glRenderer = nativeGetGLRenderer();
            gpuInfo.glVendor = nativeGetGLVendor();
            gpuInfo.glVersion = nativeGetGLVersion();
            nativeGPUInfoRelease();
        } else {
            return null;
        }
        return gpuInfo;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static int getOSAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDevcie() {
        return android.os.Build.DEVICE;
    }

    public static String getDeviceBrand() {

        return android.os.Build.BRAND;
    }

    public static String getDevcieProduct() {
        return android.os.Build.PRODUCT;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceBoard() {
        return android.os.Build.BOARD;
    }

    public static String getDeviceHardware() {
        return android.os.Build.HARDWARE;
    }

    /**
     * Reads the default display in several ways and keeps the largest width and height seen:
     * application metrics, real size, real metrics, and the current mode's physical size. Density
     * and dpi come only from the first getMetrics call. If the WindowManager is unavailable, an
     * unfilled BXScreenInfo is returned.
     */
    public static BXScreenInfo getPhysicalScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        BXScreenInfo physicalScreenSize = new BXScreenInfo();

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            display.getMetrics(displayMetrics);

            physicalScreenSize.physicalWidth = displayMetrics.widthPixels;
            physicalScreenSize.physicalHeight = displayMetrics.heightPixels;
            physicalScreenSize.widthDpi = displayMetrics.xdpi;
            physicalScreenSize.heightDpi = displayMetrics.ydpi;
            physicalScreenSize.density = displayMetrics.density;
            physicalScreenSize.densityDpi = displayMetrics.densityDpi;


            // Real size includes areas such as system bars that getMetrics may exclude, so it can
            // only raise the stored dimensions.
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);

            if (size.x > physicalScreenSize.physicalWidth) {
                physicalScreenSize.physicalWidth = size.x;
            }
            if (size.y > physicalScreenSize.physicalHeight) {
                physicalScreenSize.physicalHeight = size.y;
            }

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            if (dm.widthPixels > physicalScreenSize.physicalWidth) {
                physicalScreenSize.physicalWidth = dm.widthPixels;
            }
            if (dm.heightPixels > physicalScreenSize.physicalHeight) {
                physicalScreenSize.physicalHeight = dm.heightPixels;
            }

            // The display mode gives the panel's native resolution, which can exceed the rendered
            // size when the system renders at a lower resolution.
            int physicalWidth = display.getMode().getPhysicalWidth();
            int physicalHeight = display.getMode().getPhysicalHeight();
            if (physicalWidth > physicalScreenSize.physicalWidth) {
                physicalScreenSize.physicalWidth = physicalWidth;
            }
            if (physicalHeight > physicalScreenSize.physicalHeight) {
                physicalScreenSize.physicalHeight = physicalHeight;
            }

            // Compute screen physical size in inches from xdpi and ydpi values retrieved
            double xInches = physicalScreenSize.physicalWidth / physicalScreenSize.widthDpi;
            double yInches = physicalScreenSize.physicalHeight / physicalScreenSize.heightDpi;
            // Diagonal in inches from the pixel counts and per-axis dpi; for example, 1080×2400 at
            // 400 dpi on both axes gives 2.7 and 6.0 inches, and sqrt(7.29 + 36) ≈ 6.58.
            physicalScreenSize.screenInch = Math.sqrt(Math.pow(xInches, 2.0d) + Math.pow(yInches, 2.0d));

        }

        return physicalScreenSize;
    }

    /**
     * Lighter variant that uses only getMetrics, so width and height can be smaller than the full
     * panel reported by getPhysicalScreenSize; all fields stay 0 without a WindowManager.
     */
    public static BXDeviceInfo.ScreenInfo getScreenInfo(Context context) {
        BXDeviceInfo.ScreenInfo screenInfo = new BXDeviceInfo.ScreenInfo();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            display.getMetrics(displayMetrics);

            screenInfo.dpi = displayMetrics.densityDpi;
            screenInfo.width = displayMetrics.widthPixels;
            screenInfo.height = displayMetrics.heightPixels;
        }
        return screenInfo;
    }

    /**
     * Assembles the storage figures from the individual getters; the external sizes and app size
     * are always -1 because those getters return DEVICEINFO_UNKNOWN.
     */
    public static BXDeviceInfo.StorageInfo getStorageInfo(Context context) {
        BXDeviceInfo.StorageInfo storageInfo = new BXDeviceInfo.StorageInfo();
        storageInfo.appStorageSize = BXDeviceInfo.getAppStorageSize(context);
        storageInfo.availableExternalSize = BXDeviceInfo.getAvailableExternalStorageSize();
        storageInfo.availableInternalSize = BXDeviceInfo.getAvailableInternalStorageSize();
        storageInfo.totalExternalSize = BXDeviceInfo.getTotalExternalStorageSize();
        storageInfo.totalInternalSize = BXDeviceInfo.getTotalInternalStorageSize();
        storageInfo.isExternalStorage = BXDeviceInfo.isExternalStorage(context);
        return storageInfo;
    }

    /**
     * Finds the first line that begins with keyword and returns the first number after it on that
     * line, for example 4 from "Threads:\t4". Only the first read of up to 1024 bytes is searched,
     * and an empty stream gives length -1 so the loop never runs. The caller owns the stream and
     * must close it.
     */
    public static int parseFileForValue(String keyword, FileInputStream response) {
        byte[] buffer = new byte[FILE_BUFFER_SIZE];
        try {
            int length = response.read(buffer);

            for (int i = 0; i < length; i++) {
                // A key may only match at the start of the buffer or right after a newline, so
                // "MemTotal" inside another line's text is not picked up.
                if (buffer[i] == '\n' || i == 0) {
                    // Advancing past the newline makes j start at the first character of the next
                    // line; this also moves the outer loop index.
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < length; j++) {
                        int keyIndex = j - i;
                        // The comparison stops at the first differing byte, so a partial prefix
                        // match simply moves on to the next line.
                        if (buffer[j] != keyword.charAt(keyIndex)) {
                            break;
                        }
                        // On a full match, extraction starts at the last keyword byte; for "Max
                        // open files  32768  32768  files" the first number after the key, 32768
                        // (the soft limit), is returned.
                        if (keyIndex == (keyword.length() - 1)) {
                            return extractValue(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException exception) {
        } catch (NumberFormatException numberFormatException) {
        }
        // Returned when the key is absent from the bytes read, the read failed, or the number
        // overflowed an int.
        return INVALID_VALUE;
    }

    private static long getDirectoryAvailableSize(String path) {
        try {
            StatFs fs = new StatFs(path);
            // Block size times free blocks, for example 4096 × 1000000 = 4096000000 bytes; a path
            // StatFs rejects gives -1.
            return fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
        } catch (IllegalArgumentException exception) {
            return DEVICEINFO_UNKNOWN;
        }
    }

    /**
     * Sums the lengths of all regular files below directory by recursion; a directory that cannot
     * be listed contributes 0.
     */
    private static long getDirectorySize(File directory) {
        File[] files = directory.listFiles();
        long ret = 0;
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                ret = ret + getDirectorySize(file);
            } else {
                ret = ret + file.length();
            }
        }
        return ret;
    }

    private static long getDirectoryTotalSize(String path) {
        try {
            StatFs fs = new StatFs(path);
            // Same as getDirectoryAvailableSize but multiplies by the total block count.
            return fs.getBlockSizeLong() * fs.getBlockCountLong();
        } catch (IllegalArgumentException exception) {
            return DEVICEINFO_UNKNOWN;
        }
    }

    /**
     * Reports "UFS" if any entry under /proc/fs/ext4 has "sda" in its name, and "eMMC" in every
     * other case, including when the directory is missing or access is denied.
     */
    public static String getFlashMemoryType() {
        String flashType = "eMMC";

        try {
            File mmcBlock = new File("/proc/fs/ext4/");
            if (mmcBlock.exists() && mmcBlock.isDirectory()) {
                if (mmcBlock.list() != null) {
                    for (String type : mmcBlock.list()) {
                        if (type.contains("sda")) {
                            flashType = "UFS";
                            break;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            flashType = "eMMC";
        }

        return flashType;
    }

    /**
     * Always returns DEVICEINFO_UNKNOWN (-1).
     */
    public static long getTotalExternalStorageSize() {
        return DEVICEINFO_UNKNOWN;
    }

    /**
     * Total size of the file system holding Environment.getDataDirectory(), via StatFs.
     */
    public static long getTotalInternalStorageSize() {
        if (Environment.getDataDirectory() != null) {
            return getDirectoryTotalSize(Environment.getDataDirectory().getPath());
        } else {
            return DEVICEINFO_UNKNOWN;
        }
    }

    /**
     * Same two-step lookup as getAvailableMemory but for total RAM: ActivityManager's totalMem, or
     * MemTotal from /proc/meminfo in kB times 1024 when the service is missing.
     */
    @TargetApi(16)
    public static long getTotalMemory(Context context) {


        long memory = DEVICEINFO_UNKNOWN;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            memory = memoryInfo.totalMem;
        }

        if (memory == DEVICEINFO_UNKNOWN) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream("/proc/meminfo");
                memory = (long) parseFileForValue("MemTotal", fs) * MEMORY_COEFFICIENT;
            } catch (Exception exp) {

            } finally {
                closeSafety(fs);
            }
        }


        return memory;
    }

    /**
     * Returns this process's total PSS in kB from Debug.MemoryInfo; any failure, including a null
     * service, returns 0.
     */
    public static int getTotalMemoryUsage(Context context) {
        int result = 0;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = android.os.Process.myPid();
            int[] pids = new int[1];
            pids[0] = pid;
            android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            android.os.Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
            result = memoryInfo.getTotalPss();
        } catch (Throwable ex) {

        }
        return result;
    }

    /**
     * Scans all installed packages for an exact package-name match and copies its version of the
     * first match. A null context, an empty name, a failed query or no match all return the
     * default VersionInfo.
     */
    private static VersionInfo getVersionInfo(Context context, String packageName) {
        VersionInfo versionInfo = new VersionInfo();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return versionInfo;
        }
        List<PackageInfo> packageInfoList = null;
        try {
            packageInfoList = context.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            e.printStackTrace();
            return versionInfo;
        }
        if (!isEmpty(packageInfoList)) {
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo == null || !packageName.equals(packageInfo.packageName)) {
                    continue;
                }
                // The int versionCode is widened to long; longVersionCode is not consulted.
                versionInfo.versionCode = packageInfo.versionCode;
                versionInfo.versionName = packageInfo.versionName;
                break;
            }
        }
        return versionInfo;
    }

    private final static String GP_PACKAGE_NAME = "com.android.vending";

    /**
     * Looks up the Google Play Store package through getVersionInfo.
     */
    public static VersionInfo getGpVersionInfo(Context context) {
        return getVersionInfo(context, GP_PACKAGE_NAME);
    }

    /**
     * Counts the entries in /proc/<pid>/fd, one per open descriptor of this process; -1 if the
     * directory cannot be listed.
     */
    private static int getFdCount() {
        File file = new File("/proc/" + android.os.Process.myPid() + "/fd");
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                return files.length;
            }
        }
        return -1;
    }

    /**
     * Reads the Threads line of /proc/<pid>/status; -1 if the file or key is missing.
     */
    private static int getThreadCount() {
        FileInputStream fileInputStream = null;
        int retValue = INVALID_VALUE;
        try {
            fileInputStream = new FileInputStream("/proc/" + android.os.Process.myPid() + "/status");
            retValue = parseFileForValue("Threads", fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSafety(fileInputStream);
        }
        return retValue;
    }

    /**
     * Reads the "Max open files" row of /proc/<pid>/limits and returns its first number, the soft
     * limit.
     */
    private static int getMaxFdCount() {
        FileInputStream fileInputStream = null;
        int retValue = INVALID_VALUE;
        try {
            fileInputStream = new FileInputStream("/proc/" + android.os.Process.myPid() + "/limits");
            retValue = parseFileForValue("Max open files", fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSafety(fileInputStream);
        }
        return retValue;
    }

    /**
     * VmSize from /proc/<pid>/status, in kB; -1 when unavailable.
     */
    private static int getVmSize() {
        FileInputStream fileInputStream = null;
        int retValue = INVALID_VALUE;
        try {
            fileInputStream = new FileInputStream("/proc/" + android.os.Process.myPid() + "/status");
            retValue = parseFileForValue("VmSize", fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSafety(fileInputStream);
        }

        return retValue;
    }

    /**
     * VmPeak from /proc/<pid>/status, in kB; -1 when unavailable.
     */
    private static int getVmPeak() {
        FileInputStream fileInputStream = null;
        int retValue = INVALID_VALUE;
        try {
            fileInputStream = new FileInputStream("/proc/" + android.os.Process.myPid() + "/status");
            retValue = parseFileForValue("VmPeak", fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSafety(fileInputStream);
        }
        return retValue;
    }

    /**
     * Reads five process limits and counts that indicate how close the process is to thread or
     * descriptor exhaustion. Each helper already turns its own failures into -1, so null is
     * returned only if an unchecked exception escapes one of them.
     */
    public static ThreadOOMInfo getThreadOOMInfo() {
        ThreadOOMInfo threadOOMInfo = new ThreadOOMInfo();
        try {
            threadOOMInfo.vmPeak = BXDeviceInfo.getVmPeak();
            threadOOMInfo.vmSize = BXDeviceInfo.getVmSize();
            threadOOMInfo.fdCount = BXDeviceInfo.getFdCount();
            threadOOMInfo.threadCount = BXDeviceInfo.getThreadCount();
            threadOOMInfo.maxFdCount = BXDeviceInfo.getMaxFdCount();
        } catch (Exception ignored) {
            return null;
        }
        return threadOOMInfo;
    }


    /**
     * Returns 1 when the application's flags include FLAG_EXTERNAL_STORAGE (the app is installed
     * on external storage) and 0 otherwise or on error.
     */
    public static int isExternalStorage(Context context) {
        int isExternalStorage = 0;
        try {
            int flags = context.getApplicationInfo().flags;
            if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                isExternalStorage = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExternalStorage;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the primary external storage state is exactly MEDIA_MOUNTED; read-only
        // mounts count as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reports root when any one heuristic fires: a test-keys build tag, a Superuser.apk in
     * /system/app, or any of four "which su" forms printing a result. Checks run in order and stop
     * at the first hit, so the shell commands run only if the cheaper checks fail.
     */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }

        try {
            if ((new File("/system/app/Superuser.apk")).exists()) {
                return true;
            }
        } catch (Exception e) {

        }

        return (canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su")
                || canExecuteCommand("busybox which su"));
    }

    /**
     * Builds a JSON object with the display's supported HDR type names plus the color formats and
     * profile codes of the first media type of the device's HEVC encoder. Each piece is put only
     * after it is fully built, so a failure partway leaves earlier keys in place and later ones
     * absent. The encoder is always released in finally.
     */
    public static JSONObject getHDRSupportFeature(Context context) {
        JSONObject jsonObject = new JSONObject();
        JSONArray hdrFlats;
        JSONArray hdrMideaCodec;
        JSONArray hdrMideaCodecProfileLevels;

        DisplayMetrics dm = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            MediaCodec hevcEncoder = null;
            try {
                Display.HdrCapabilities hdrCapabilities = windowManager.getDefaultDisplay().getHdrCapabilities();
                // Maps the platform HDR type constants to readable names; a type not in this map
                // is stored as a null entry.
                Map<Integer, String> hdrTypesDesc = new HashMap<>();
                hdrTypesDesc.put(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, "Dolby Vision");
                hdrTypesDesc.put(Display.HdrCapabilities.HDR_TYPE_HLG, "HLG");
                hdrTypesDesc.put(Display.HdrCapabilities.HDR_TYPE_HDR10, "HDR 10");
                hdrTypesDesc.put(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS, "HDR 10+");

                int[] hdrTypes = hdrCapabilities.getSupportedHdrTypes();

                hdrFlats = new JSONArray();

                for (int hdrDisplayType : hdrTypes) {
                    hdrFlats.put(hdrTypesDesc.get(hdrDisplayType));
                    BXLogUtils.d("ByteBench", "Supported HDR TYPE: " + hdrTypesDesc.get(hdrDisplayType));
                }

                jsonObject.put("hdrFeature_display", hdrFlats);

                /* 获取支持HEVC编码器 */
                hevcEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                // Creating a real encoder is the way to reach its MediaCodecInfo; it throws when
                // no HEVC encoder exists, which the catch turns into an empty codec section.
                MediaCodecInfo mediaCodecInfo = hevcEncoder.getCodecInfo();
                String[] mediaTypes = mediaCodecInfo.getSupportedTypes();
                BXLogUtils.i("ByteBench", "encoder supported formats " + Arrays.toString(mediaTypes));
                // Only the first advertised media type is inspected.
                MediaCodecInfo.CodecCapabilities mediaCodecCapabilities = mediaCodecInfo.getCapabilitiesForType(mediaTypes[0]);

                hdrMideaCodec = new JSONArray();
                // Raw color format constants are stored as numbers, not names.
                for (int colorFormat : mediaCodecCapabilities.colorFormats) {
                    hdrMideaCodec.put(colorFormat);
                    BXLogUtils.d("ByteBench", "Supported HDR MideaCodec: " + colorFormat);
                }

                MediaCodecInfo.CodecProfileLevel[] mediaCodecProfileLevels = mediaCodecCapabilities.profileLevels;

                hdrMideaCodecProfileLevels = new JSONArray();
                for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : mediaCodecProfileLevels) {
                    // Only the profile of each profile/level pair is kept, so the same profile can
                    // appear once per level.
                    hdrMideaCodecProfileLevels.put(codecProfileLevel.profile);
                }

                jsonObject.put("hdrFeature_mideacodec_profileLevels", hdrMideaCodecProfileLevels);
                jsonObject.put("hdrFeature_mideacodec", hdrMideaCodec);

                BXLogUtils.d("ByteBench", jsonObject.toString());
            } catch (Exception ex) {
                // Errors are logged, not rethrown, and the partly filled object is still returned.
                BXLogUtils.e("ByteBench", "hdrFeature fail: " + ex.getMessage());
            } finally {
                if (hevcEncoder != null) {
                    hevcEncoder.release();
                }
            }
        }
        return jsonObject;
    }

}
