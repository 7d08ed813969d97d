/*
 * Collects the string keys that name privacy-sensitive data categories, from clipboard and media
 * to location.
 */
package com.bytedance.bpea.entry.common;

/**
 * 数据类型常量定义，统一管理各类隐私数据的类型标识。
 */
public final class DataType {

    /** 剪切板。 */
    public static final String CLIPBOARD = "clipboard";

    /** 视频。 */
    public static final String VIDEO = "video";

    /** 音频。 */
    public static final String AUDIO = "audio";

    /** 经纬度信息。 */
    public static final String LAT_AND_LON = "latitudeAndLongitude";

    /** 定位 SDK。 */
    public static final String LOCATION_SDK = "locationSDK";

    /**
     * Companion declares no members, so this instance carries no state or behaviour.
     */
    public static final Companion Companion = new Companion();

    /**
     * 伴生对象。
     */
    public static final class Companion {
    }
}
