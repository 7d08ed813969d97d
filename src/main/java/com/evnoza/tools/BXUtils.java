/*
 * Small standalone helpers: lowercase hex encoding, MD5 and SHA-256 digests returned as hex, a
 * permission check whose permission name arrives Base64-encoded, and truncation of a float to two
 * decimal places.
 */
package com.evnoza.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BXUtils {

    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff"; a single
            // digit such as the "a" from 0x0A is padded to "0a".
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * Null or empty input returns "" without hashing; otherwise the string is encoded with the
     * platform default charset and the result is 32 lowercase hex characters.
     */
    public static String getStringMD5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes());
            byte[] byteArray = messageDigest.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            for (int i = 0; i < byteArray.length; i++) {
                if (Integer.toHexString(0xFF & byteArray[i])
                           .length() == 1) {
                    md5StrBuff.append("0")
                              .append(Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean hasBase64Permission(final Context context, final String permission) {
        boolean bHasPermission = false;
        try {
            // Invalid Base64 or any other failure in the check is caught, leaving the result
            // false.
            String strPermission = new String(Base64.decode(permission, Base64.DEFAULT));
            String strLoc = "hasBase64Permission";
            // Logs the decoded permission name at debug level.
            BXLogUtils.d(strLoc, strPermission);
            bHasPermission =
                    ContextCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // ignored
        }
        return bHasPermission;
    }

    /**
     * strSrc must be non-null; returns 64 lowercase hex characters, or null if SHA-256 is
     * unavailable.
     */
    public synchronized static String sha256Encrypt(final String strSrc) {
        byte[] bt = strSrc.getBytes();
        String encodeStr = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bt);
            encodeStr = bytes2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // returns null
        }
        return encodeStr;
    }

    public static float with2Point(float number) {
        // Floor truncates toward negative infinity: 3.14159 gives floor(314.159) = 314, so 3.14,
        // while -1.234 gives floor(-123.4) = -124, so -1.24.
        return (float) Math.floor(number * 100.0F) / 100.0F;
    }
}
