/*
 * Reads the device's network type and sensor list through policy call wrappers that take a Cert,
 * using the context held by ByteBenchContext. The network query first checks for an active Wi-Fi
 * connection. Otherwise it asks TelephonyManager through NetworkTypeCall and maps the radio type
 * to a 2G, 3G, 4G or 5G label. A missing context or system service, or an exception from the call,
 * produces a fallback value instead of an exception. The no-argument overloads supply fixed
 * TokenCert tokens.
 */
package com.evnoza;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evnoza.runtime.ByteBenchContext;
import com.evnoza.tools.BXUtils;
import com.bytedance.bpea.basics.Cert;
import com.bytedance.bpea.cert.token.TokenCert;

import java.util.List;

import policy.NetworkTypeCall;
import policy.SensorListCall;

public class BXPolicyAdapter {
    public static final String NETWORK_CLASS_UNKNOWN = "unknown";
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_CLASS_2_G = "2G";
    public static final String NETWORK_CLASS_3_G = "3G";
    public static final String NETWORK_CLASS_4_G = "4G";
    public static final String NETWORK_CLASS_5_G = "5G";

    /**
     * Query the network type.
     */
    public static String getNetworkTypePolicy(Cert cert) {
        Context context = ByteBenchContext.getInstance().getContext();
        if (context == null) {
            return NETWORK_CLASS_UNKNOWN;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NETWORK_CLASS_UNKNOWN;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi takes priority over cellular: with an active Wi-Fi network, the telephony lookup
        // is skipped entirely.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return NETWORK_CLASS_UNKNOWN;
        }

        // Without the permission checked by BXUtils.hasBase64Permission, the telephony query is
        // never attempted and the result is unknown.
        if (!BXUtils.hasBase64Permission(context, "YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=")) {
            return NETWORK_CLASS_UNKNOWN;
        }
        // Starts at -1 so that if invoke throws, the value matches no case below and maps to
        // unknown.
        Object result = -1;
        NetworkTypeCall networkTypeCall = new NetworkTypeCall(telephonyManager, cert);
        try {
            result = networkTypeCall.invoke();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Integer networkType = (Integer) result;
        if (networkType == null) {
            return NETWORK_CLASS_UNKNOWN;
        }

        // For example, NETWORK_TYPE_LTE maps to 4G and NETWORK_TYPE_EDGE maps to 2G. Any type not
        // listed, such as NETWORK_TYPE_UNKNOWN, falls to default.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NETWORK_CLASS_3_G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_CLASS_4_G;

            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_CLASS_5_G;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_CLASS_3_G;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_CLASS_2_G;

            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }

    public static String getNetworkTypePolicy() {
        // Overload that uses the fixed network-state token certificate.
        return getNetworkTypePolicy(TokenCert.with("bpea-bytebench_network_state"));
    }

    /**
     * Query the list of sensors.
     */
    public static List<Sensor> getSensorListPolicy(Cert cert) {
        Context context = ByteBenchContext.getInstance().getContext();
        // Stays null if invoke throws, so the method returns null rather than propagating the
        // error.
        Object result = null;
        if (context == null) {
            return null;
        }

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return null;
        }

        SensorListCall sensorListCall = new SensorListCall(sensorManager, cert);
        try {
            result = sensorListCall.invoke();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Null is returned for a missing context, a missing SensorManager or a failed call.
        return (List) result;
    }

    public static List<Sensor> getSensorListPolicy() {
        // Overload that uses the fixed sensor-collection token certificate.
        return getSensorListPolicy(TokenCert.with("bpea-bytebench_collection_sensor"));
    }
}
