/*
 * Reads HTTP response bodies into strings, checks a request id against an MD5 prefix, fetches
 * banned task ids for a group and streams a download to a file. getBannedTaskIds builds headers
 * from NetworkManager's common parameters and calls BytebenchAPI. It reads the body with
 * readTypedInput and hands the text to getBannedTaskIdsFromJsonText, which decodes JSON in two
 * stages. stream2File copies the input into a temp file and then into the target file. Its finally
 * block releases resources through safeClose. The class keeps no mutable state between calls.
 */
package com.evnoza.netUtils;

import a50.e_2;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evnoza.tools.BXUtils;
import com.bytedance.retrofit2.p0_2;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import op.d_2;
import op.j_2;

public class NetworkUtils {
    private final static String TAG = "NetworkUtils";

    public interface RequestHandler {
        public void abort();

        public URI getURI();
    }

    /**
     * One element of the array held as text in TaskCheckResponse.data; only task_id is read when
     * building the result.
     */
    public static class TaskItem {
        @SerializedName("task_id")
        long task_id;
        @SerializedName("reason")
        String reason;
    }

    /**
     * data carries JSON text, not a nested object, so it is decoded a second time as a TaskItem
     * array.
     */
    public static class TaskCheckResponse {
        @SerializedName("status_code")
        int status_code;
        @SerializedName("data")
        String data;
        @SerializedName("message")
        String message;
    }

    /**
     * Reads until read returns 0 or -1 and decodes with the platform default charset; unlike the
     * e_2 overload, this does not close the stream.
     */
    public static String getResponse(p0_2<e_2> response) throws Exception {
        byte[] buf = new byte[4096];
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        InputStream is = response.b.d();
        int size;
        do {
            size = is.read(buf, 0, buf.length);
            if (size > 0) {
                ret.write(buf, 0, size);
            }
        } while (size > 0);
        return ret.toString();
    }

    /**
     * try-with-resources closes both streams even when reading throws, and the bytes are decoded
     * as UTF-8.
     */
    public static String getResponse(e_2 response) throws Exception {
        try (InputStream is = response.d();
             ByteArrayOutputStream ret = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int size;
            while ((size = is.read(buf)) != -1) {
                ret.write(buf, 0, size);
            }
            return ret.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Hashes the text "host:path" (host 12, path 3 gives "12:3") and compares the first six hex
     * characters case-insensitively with the first six of safeExp. A safeExp shorter than six
     * characters throws StringIndexOutOfBoundsException.
     */
    public static boolean isSafeRequest(int host, int path, String safeExp) {
        String id = String.valueOf(host) + ":" + String.valueOf(path);
        String safeNum = BXUtils.getStringMD5(id).substring(0, 6);
        return safeNum.equalsIgnoreCase(safeExp.substring(0, 6));
    }

    public static void safeClose(Closeable closeable) {
        safeClose(closeable, null);
    }

    /**
     * Close failures are swallowed and only logged when a reason is given, so the public
     * one-argument overload is silent.
     */
    private static void safeClose(Closeable closeable, String exReason) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            if (exReason != null) {
                Log.d(TAG, exReason + " " + e);
            }
        }
    }

    /**
     * Path is fixed at 0, so the hashed text is "host:0".
     */
    public static boolean isSafeRequest(int host, String safeExp) {
        return isSafeRequest(host, 0, safeExp);
    }


    /**
     * Never throws: a missing service, an unsuccessful or bodyless response, and any exception all
     * yield an empty array.
     */
    @NonNull
    public static long[] getBannedTaskIds(long group_id) {
        HashMap<String, String> queries = new HashMap<>();
        // Copying means adding group_id leaves the map returned by getCommonParam unchanged;
        // group_id travels as a header while the query map stays empty.
        HashMap<String, String> headers = new HashMap<>(NetworkManager.getINSTANCE().getCommonParam());
        headers.put("group_id", String.valueOf(group_id));
        BytebenchAPI service = NetworkManager.getINSTANCE().createService(BytebenchAPI.class);
        if (service == null) {
            return new long[0];
        }
        try {
            p0_2<e_2> res = service.getBannedTasks(queries, headers).execute();
            if (res.a() && res.b != null) {
                return getBannedTaskIdsFromJsonText(readTypedInput(res.b));
            } else {
                return new long[0];
            }
        } catch (Exception e) {
            return new long[0];
        }
    }

    /**
     * Example: {"data":"[{\"task_id\":7,\"reason\":\"x\"}]"} yields [7]. A null or empty data, an
     * empty array or any parse exception yields an empty array, and reason is ignored.
     */
    @NonNull
    public static long[] getBannedTaskIdsFromJsonText(String response) {
        Gson gson = new Gson();
        try {
            TaskCheckResponse tr = gson.fromJson(response, TaskCheckResponse.class);
            if (tr == null || tr.data == null || tr.data.isEmpty()) {
                return new long[0];
            }
            TaskItem[] items = gson.fromJson(tr.data, TaskItem[].class);
            if (items == null || items.length == 0) {
                return new long[0];
            }
            long[] taskIds = new long[items.length];
            for (int i = 0; i < items.length; i++) {
                taskIds[i] = items[i].task_id;
            }
            return taskIds;
        } catch (Exception ignored) {
        }
        return new long[0];
    }


    /**
     * Same reading as getResponse(e_2): closes the stream and decodes as UTF-8.
     */
    private static String readTypedInput(e_2 body) throws Exception {
        try (InputStream is = body.d();
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toString(StandardCharsets.UTF_8.name());
        }
    }


    /**
     * Returns false only for a null stream or a null temp file, and throws d_2 when a size limit
     * is exceeded. It returns true otherwise, including for zero bytes, when no target file is
     * written.
     */
    public static boolean stream2File(InputStream instream, long contentLength,
                                      RequestHandler request, int maxLength, String fileCacheDir,
                                      String backupDir, String downFile, op.e_2<String> listener,
                                      String hash, j_2 requestType) throws Exception {
        int len = -1;
        FileOutputStream outfile = null;
        File outfileTmp = null;
        RandomAccessFile randomAccessFile = null;
        if (instream == null)
            return false;

        try {
            if (contentLength > Integer.MAX_VALUE) {
                Log.w(TAG, "HTTP entity too large");
                throw new d_2(maxLength, Integer.MAX_VALUE);
            }
            // An unknown (negative) length becomes 4096, used only as the progress denominator;
            // the maxLength check is skipped here but the read loop still enforces it.
            if (contentLength < 0) {
                contentLength = 4096;
            }
            else if (maxLength > 0 && contentLength > maxLength) {
                Log.w(TAG, "entity length exceed given maxLength");
                throw new d_2(maxLength, contentLength);
            }

            int length = 0;
            String mydir = fileCacheDir;
            File dir = new File(fileCacheDir);
            boolean exists = dir.exists();
            if (!exists) {
                dir.mkdirs();
            }
            // If the temp file cannot be created in the cache directory, a distinct non-empty
            // backupDir is tried; mydir follows the choice so the target file lands beside the
            // temp file.
            try {
                outfileTmp = File.createTempFile("tempimage", ".tmp", new File(fileCacheDir));
            } catch (IOException ioEx) {
                if (!TextUtils.isEmpty(backupDir) && !backupDir.equals(fileCacheDir)) {
                    File backDir = new File(backupDir);
                    if (!backDir.exists()) {
                        backDir.mkdirs();
                    }
                    outfileTmp = File.createTempFile("tempimage", ".tmp", new File(backupDir));
                    mydir = backupDir;
                } else {
                    throw ioEx;
                }
            }

            if (outfileTmp == null) {
                return false;
            }
            // copy instream to the temp file first, then to the target file
            randomAccessFile = new RandomAccessFile(outfileTmp, "rw");
            randomAccessFile.setLength(0);
            byte[] tmp = new byte[4096];
            long lastUpdateTime = 0;
            while ((len = instream.read(tmp)) != -1) {
                length += len;
                // Checks bytes actually read, which catches a missing or understated content
                // length.
                if (maxLength > 0 && length > maxLength) {
                    Log.w(TAG, "entity length did exceed given maxLength");
                    randomAccessFile.close();
                    throw new d_2(maxLength, contentLength);
                }

                randomAccessFile.write(tmp, 0, len);
                if (listener != null && hash != null) {
                    long now = System.currentTimeMillis();
                    // Progress fires at most once per 500 ms.
                    if (now - lastUpdateTime >= 500) {
                        // Example: contentLength 8000 and length 4096 give 51; once length passes
                        // contentLength the value is capped at 100.
                        long percent = (contentLength < length ? 100 : (length * 100 / contentLength));
                        listener.a();
                        lastUpdateTime = now;
                    }
                }
            }
            instream.close();
            instream = null;
            // An empty download writes no target file, yet the method still returns true.
            if (length > 0) {
                randomAccessFile.seek(0);
                outfile = new FileOutputStream(new File(mydir, downFile));
                while ((len = randomAccessFile.read(tmp)) != -1) {
                    outfile.write(tmp, 0, len);
                }
                outfile.close();
                outfile = null;
            }

            randomAccessFile.close();
            randomAccessFile = null;
            outfileTmp.delete();
            outfileTmp = null;
            return true;
        } finally {
            safeClose( instream, "close instream exception ");
            safeClose( outfile, "close outstream exception ");
            safeClose( randomAccessFile, "close random file exception ");
            if( outfileTmp != null){
                try{
                    outfileTmp.delete();
                }catch(Exception e){
                    Log.d(TAG,"delete temp file exception "+e);
                }
            }
        }
    }
}
