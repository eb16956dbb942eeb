/*
 * Gathers device and app facts for crash reports through static helpers: battery, memory, storage,
 * orientation, CPU ABI, root signs, timezone, native library hashes and recent logcat output, plus
 * gzip, Base64, byte search and exception-summary utilities. Little state is shared. initBaseTime
 * sets a clock pair once, and getElapsedMillis reads it. getNativeHeapSizeMb and
 * getNativeHeapAllocatedMb cache byte counts that getNativeHeapFreeMb subtracts, so those two must
 * run first. Many lookups return -1, "", an empty array or a fixed default instead of throwing,
 * while resolveHostAddresses throws on failure.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

class SystemInfo {
    /**
     * Accepts only digits, and also accepts the empty string because of the * quantifier.
     */
    private static final Pattern NUMERIC_NAME_PATTERN = Pattern.compile("^[0-9]*$");
    /**
     * Byte counts cached by the getNativeHeap*Mb getters; both stay 0 until those getters are
     * called.
     */
    static long nativeHeapSize = 0;
    /**
     * Wall-clock and monotonic readings taken at the same moment; getElapsedMillis projects wall
     * time from them.
     */
    static long baseTimeMillis = 0;
    static long baseNanoTime = 0;
    static long nativeHeapAllocated = 0;

    /**
     * Registering a null receiver just returns the last sticky battery broadcast. The percentage
     * is level / scale * 100, so level 90 with scale 200 gives 45.
     */
    static int getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = 0;

        int scale = 0;
        try {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        } catch (NullPointerException e) {
            CrashLog.error("NullPointerException was occurred. Error Message : " + e.getMessage());
        }

        // -1 is the default passed to getIntExtra, so a missing extra yields a neutral 50 percent
        // instead of a computed value.
        if (level == -1 || scale == -1) {
            return 50;
        }

        return (int) ((float) level / (float) scale * 100.0f);
    }

    /**
     * Only the first call while both values are still 0 takes effect; later calls cannot move the
     * base.
     */
    static void initBaseTime(long timeMillis, long nanoTime) {
        if (baseTimeMillis == 0 && baseNanoTime == 0) {
            baseTimeMillis = timeMillis;
            baseNanoTime = nanoTime;
        }
    }

    /**
     * Adds the nanoseconds elapsed since the base, converted to whole milliseconds, to the base
     * wall time; base 1000 ms plus 2,500,000 ns elapsed gives 1002.
     */
    static long getElapsedMillis() {
        long duration = System.nanoTime() - baseNanoTime;
        return (long) (duration / 1e6) + baseTimeMillis;
    }

    /**
     * Uses the cached byte counts, so getNativeHeapSizeMb and getNativeHeapAllocatedMb must be
     * called beforehand or the result is stale or 0.
     */
    static long getNativeHeapFreeMb() {
        return (nativeHeapSize - nativeHeapAllocated) / 1048576L;
    }

    /**
     * Returns 1 for portrait and 0 for every other orientation, including landscape and undefined.
     */
    static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
    }

    /**
     * Also refreshes the cached nativeHeapSize that getNativeHeapFreeMb reads.
     */
    static long getNativeHeapSizeMb() {
        nativeHeapSize = Debug.getNativeHeapSize();
        return nativeHeapSize / 1048576L;
    }

    /**
     * Looks the version up by reflection so no compile-time dependency on that class is needed;
     * returns "" when the class or method is absent or the call fails with one of the caught
     * exceptions.
     */
    static String getSdkVersion() {
        final String sdkClassName = "com.zalvovan.Configuration";
        final String sdkClassMethod = "getSDKVersion";
        try {
            Class<?> sdkClass = Class.forName(sdkClassName);
            Method versionMethod = sdkClass.getDeclaredMethod(sdkClassMethod);
            if (versionMethod != null) {
                versionMethod.setAccessible(true);
                // The Class object is passed as the receiver, which the runtime ignores when the
                // target method is static.
                return (String) versionMethod.invoke(sdkClass);
            }
        } catch (ClassNotFoundException ignore) {
        } catch (NoSuchMethodException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (InvocationTargetException ignore) {
        }
        return "";
    }

    /**
     * The "Z" pattern yields a form such as "+0900", which is split after the sign and hours into
     * "+09:00".
     */
    static String getTimezoneOffset() {
        Date now = Calendar.getInstance().getTime();
        String tz = new SimpleDateFormat("Z", Locale.US).format(now);
        return tz.substring(0, 3) + ":" + tz.substring(3);
    }

    /**
     * This is how much more the Java heap may still grow (max minus currently reserved), not the
     * free space inside the current heap.
     */
    static long getJavaHeapFreeMb() {
        return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L;
    }

    static long getJavaHeapMaxMb() {
        return Runtime.getRuntime().maxMemory() / 1048576L;
    }

    /**
     * Three checks run in order and the first hit wins: a test-keys build tag, a known su binary
     * path, then whether `which su` prints anything.
     */
    static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }

        for (String path : new String[]{
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }

        boolean rooted = false;
        Process process = null;
        try {
            // Any output line from which counts as finding su; a failure to start the process
            // leaves rooted false. The process is destroyed afterwards.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            rooted = in.readLine() != null;
        } catch (Throwable ignore) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return rooted;
    }

    static long getNativeHeapAllocatedMb() {
        nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
        return nativeHeapAllocated / 1048576L;
    }

    /**
     * Returns null when there is no PackageManager or the app's own package cannot be looked up.
     */
    static PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.warn("Failed to find PackageInfo for current App : " + context.getPackageName());
        } catch (RuntimeException ignore) {
        }

        return packageInfo;
    }

    /**
     * Maps each .so file name to its MD5 hex string. It scans the native library dir first and
     * then the app data dir, both recursively. Files whose hash comes back empty are left out.
     */
    static Map<String, String> getLibraryHashes(Context context) {
        Map<String, String> hashes = new HashMap<String, String>();

        String systemLibPath = context.getApplicationInfo().nativeLibraryDir;
        String dataLibPath = context.getApplicationInfo().dataDir;

        // load Native Shared Library from System Lib Path
        List<File> systemNativeLibs = listNativeLibraries(new File(systemLibPath));

        Iterator<File> it = systemNativeLibs.iterator();
        while (it.hasNext()) {

            File libFile = it.next();

            String hash = computeMd5(libFile);
            if (TextUtils.isEmpty(hash)) {
                continue;
            }

            // file name : libXXXX.so
            hashes.put(libFile.getName(), hash);
        }


        // load Native Shared Library from data Lib Path
        List<File> dataNativeLibs = listNativeLibraries(new File(dataLibPath));

        it = dataNativeLibs.iterator();
        while (it.hasNext()) {
            File libFile = it.next();

            // A name already hashed is skipped, so the first copy found wins over later copies
            // with the same file name from the data dir.
            if (hashes.containsKey(libFile.getName())) {
                continue;
            }

            String hash = computeMd5(libFile);
            if (TextUtils.isEmpty(hash)) {
                continue;
            }

            // file name : libXXXX.so
            hashes.put(libFile.getName(), hash);
        }


        return hashes;
    }

    @SneakyThrows
    static String[] resolveHostAddresses(String domain) {
        InetAddress[] inetAddresses = null;
        try {
            inetAddresses = Inet4Address.getAllByName(domain);
        } catch (UnknownHostException e) {
            throw e;
        }

        // An empty result is turned into an UnknownHostException too, so a returned array always
        // has at least one entry.
        if (inetAddresses.length < 1) {
            throw new UnknownHostException("No such ip address from domain[" + domain + "]");
        }

        String[] ipAddresses = new String[inetAddresses.length];
        for (int i = 0; i < inetAddresses.length; ++i) {
            ipAddresses[i] = inetAddresses[i].getHostAddress();
        }

        return ipAddresses;
    }

    /**
     * Returns -1 when the ActivityManager is missing (NullPointerException) or when availMem is
     * absent on the platform (NoSuchFieldError).
     */
    static long getAvailableMemoryMb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        long availableBytes = -1L;
        try {
            activityManager.getMemoryInfo(memoryInfo);
            availableBytes = memoryInfo.availMem;
        } catch (NoSuchFieldError ignore) {
            return -1L;
        } catch (NullPointerException ignore) {
            return -1L;
        }

        return availableBytes / 1048576L;
    }

    /**
     * Builds a one-line exception title plus, when found, the following line, joined by ":\n". For
     * example, "java.lang.NullPointerException\n\tat a.b(C.java:1)\n..." gives
     * "java.lang.NullPointerException:\nat a.b(C.java:1)". Text without any newline yields
     * "Unknown Exception", and a null argument throws.
     */
    static String extractExceptionSummary(String errorMessage) {
        String summary = "Unknown Exception";

        int pos = errorMessage.indexOf('\n');
        if (pos == -1) {
            return summary;
        }

        String firstLine = errorMessage.substring(0, pos);

        final String fatalExceptionMsg = "java.lang.Error: FATAL EXCEPTION";
        // For fatal-error wrappers the useful title is the root cause, so the text after the first
        // "Caused by: " is used; 11 is that marker's length.
        if (firstLine.startsWith(fatalExceptionMsg)) {
            int causedByPos = errorMessage.indexOf("Caused by: ");
            if (causedByPos != -1) {
                pos = causedByPos + 11;

                String causedbyMsg = errorMessage.substring(pos);
                int pose = causedbyMsg.indexOf('\n');
                if (pose != -1) {
                    summary = causedbyMsg.substring(0, pose);
                    pos += pose;
                }
            } else {
                // With no cause marker, the wrapper's own first line is the summary, and no
                // following line is appended.
                pos = -1;
                summary = firstLine;
            }
        } else {
            final String nativeCrashMsg = "Native Crash Reason :";
            if (firstLine.startsWith(nativeCrashMsg)) {
                // Native crash reports keep only their first line; for other messages pos still
                // points at the first newline, so the second line becomes the cause.
                pos = -1;
            }
            summary = firstLine;
        }

        summary = summary.trim();

        // the line following the summary line, if any
        String causeMsg = "";
        // The cause line is taken only if it is itself ended by a newline; a final unterminated
        // line is not used.
        if (pos != -1) {
            int pose2 = errorMessage.substring(pos + 1).indexOf('\n');
            if (pose2 != -1) {
                causeMsg = errorMessage.substring(pos + 1, pos + 1 + pose2).trim();
            }
        }

        summary = summary.trim();

        if (causeMsg.length() > 0) {
            summary += ":\n" + causeMsg;
        }

        // Summaries longer than 256 characters are cut to their first 255.
        if (summary.length() > 256) {
            summary = summary.substring(0, 255);
        }

        return summary;
    }

    /**
     * Returns -1 when the ActivityManager is missing (NullPointerException) or when totalMem is
     * absent on the platform (NoSuchFieldError).
     */
    static long getTotalMemoryMb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        long totalBytes = -1L;
        try {
            activityManager.getMemoryInfo(memoryInfo);
            totalBytes = memoryInfo.totalMem;
        } catch (NoSuchFieldError ignore) {
            return -1L;
        } catch (NullPointerException ignore) {
            return -1L;
        }

        return totalBytes / 1048576L;
    }

    /**
     * Internal storage always means the data directory. For external storage the given path is
     * used only from API 19 on; before that the primary external storage directory is used.
     */
    private static StatFs createStatFs(boolean isExternal, String externalPath) {
        String path = "";

        if (isExternal) {
            if (Build.VERSION.SDK_INT >= 19) {
                path = externalPath;
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            path = Environment.getDataDirectory().getPath();
        }

        return new StatFs(path);
    }

    /**
     * Returns -1 when the long-returning StatFs methods are missing; bytes are converted to whole
     * megabytes and narrowed to int.
     */
    static int getTotalStorageMb(boolean isExternal, String externalPath) {
        long totalBytes = 0;
        try {
            StatFs statFs = createStatFs(isExternal, externalPath);
            // Below API 18 only the int getters exist, so both values are widened to long before
            // multiplying to avoid int overflow on large volumes.
            if (Build.VERSION.SDK_INT < 18) {
                totalBytes = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
            } else {
                totalBytes = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            }
        } catch (NoSuchMethodError ignore) {
            return -1;
        }

        return (int) (totalBytes / 1048576L);
    }

    /**
     * Expects a "lib" prefix and a ".so" suffix, so "lib123.so" checks "123" and matches; "lib.so"
     * also matches because the pattern accepts an empty string. A name without ".so" throws.
     */
    static boolean isNumericLibName(String libName) {
        int numberIndex = libName.indexOf(".so");
        String number = libName.substring(3, numberIndex); // libXXXX.so
        Matcher matcher = NUMERIC_NAME_PATTERN.matcher(number);
        return matcher.matches();
    }

    /**
     * Same API split and -1 fallback as getTotalStorageMb, but counts only blocks available to the
     * app.
     */
    static int getAvailableStorageMb(boolean isExternal, String externalPath) {
        long availBytes = 0;
        try {
            StatFs statFs = createStatFs(isExternal, externalPath);
            if (Build.VERSION.SDK_INT < 18) {
                availBytes = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
            } else {
                availBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            }
        } catch (NoSuchMethodError ignore) {
            return -1;
        }

        return (int) (availBytes / 1048576L);
    }

    /**
     * Encodes with the platform default charset; returns an empty array if compression fails.
     */
    static byte[] gzipString(String content) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(content.length());

            GZIPOutputStream gzipOS = new GZIPOutputStream(byteArrayOutputStream);
            gzipOS.write(content.getBytes());
            // close() must come before toByteArray so the gzip trailer is written; without it the
            // output is incomplete.
            gzipOS.close();

            byte[] result = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return result;
        } catch (IOException ignore) {
        }

        return new byte[0];
    }

    /**
     * A missing file yields an empty array; once opening is attempted, the file is deleted in
     * finally even when reading fails.
     */
    static byte[] readAndDeleteFile(String filePath) {
        byte[] fileData = new byte[0];

        File dumpFile = new File(filePath);
        if (dumpFile.exists() == false) {
            return fileData;
        }

        try (DataInputStream dis = new DataInputStream(new FileInputStream(dumpFile))) {
            // For a local file, available() reports the remaining bytes, so the whole file is read
            // in one buffer.
            fileData = new byte[dis.available()];
            dis.readFully(fileData);
        } catch (IOException e) {
            CrashLog.error("Error to write dumpData. Error message : " + e.getMessage());
            return new byte[0];
        } finally {
            dumpFile.delete();
        }

        return fileData;
    }

    /**
     * Maps the os.arch property to an ABI name and falls back to filesystem and Build checks when
     * the property is unrecognised. A null property throws.
     */
    static String getCpuAbi() {
        String cpuAbi;

        String cpuAbiProp = System.getProperty("os.arch");
        if (cpuAbiProp.contains("v7")) {
            cpuAbi = "armeabi" + "-v7a";
        } else if (cpuAbiProp.contains("aarch64")) {
            cpuAbi = "arm64-v8a";
        } else if (cpuAbiProp.contains("x86_64")) {
            cpuAbi = "x86_64";
        } else if (cpuAbiProp.contains("x86") || cpuAbiProp.contains("i686")) {
            cpuAbi = "x86";
        } else {
            // An existing /system/lib64 directory is treated as a 64-bit ARM device; otherwise the
            // ABI lists decide between the v7 and plain ARM names.
            File sys64 = new File("/system/lib64");
            if (sys64.exists()) {
                cpuAbi = "arm64-v8a";
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    cpuAbi = "armeabi";
                    for (String abi : Build.SUPPORTED_ABIS) {
                        if (abi.contains("v7")) {
                            cpuAbi = "armeabi" + "-v7a";
                            break;
                        }
                    }
                } else {
                    cpuAbi = Build.CPU_ABI;
                    if (TextUtils.isEmpty(cpuAbi) || false == cpuAbi.contains("v7")) {
                        cpuAbi = "armeabi";
                    } else {
                        cpuAbi = "armeabi" + "-v7a";
                    }
                }
            }
        }

        return cpuAbi;
    }

    /**
     * Naive search that returns the first offset where match occurs in source, or -1. A match
     * longer than source makes max negative so the loop never runs, and an empty match returns 0.
     * For example, {1,2,3,2,3} searched for {2,3} gives 1.
     */
    static int indexOfBytes(byte[] source, byte[] match) {
        int max = source.length - match.length;

        outer:
        for (int i = 0; i < max + 1; i++) {
            for (int j = 0; j < match.length; j++) {
                if (source[i + j] != match[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Block size of the data partition, falling back to 4096 when the StatFs getter is missing;
     * readLogcat uses it as its reader buffer size.
     */
    static int getBlockSize() {
        try {
            StatFs statFs = createStatFs(false, "");
            if (Build.VERSION.SDK_INT < 18) {
                return statFs.getBlockSize();
            } else {
                return (int) statFs.getBlockSizeLong();
            }
        } catch (NoSuchMethodError ignore) {
            return 4096;
        }
    }

    static String getExternalStoragePath(Context context) {
        String storagePath = "";

        // Picks the first app directory not under "emulated", which usually means removable
        // storage, and returns "" if there is none. Unmounted entries can be null, and those are
        // skipped.
        for (File externalFile : context.getExternalFilesDirs(null)) {
            if (externalFile == null) {
                continue;
            }
            String filePath = externalFile.getAbsolutePath();
            if (filePath.contains("emulated") == false) {
                storagePath = externalFile.getAbsolutePath();
                break;
            }
        }

        return storagePath;
    }

    /**
     * Same compress-then-close sequence as gzipString, applied to raw bytes, with an empty array
     * on failure.
     */
    static byte[] gzipBytes(byte[] srcBytes) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(srcBytes.length);

            GZIPOutputStream gzipOS = new GZIPOutputStream(byteArrayOutputStream);
            gzipOS.write(srcBytes);
            gzipOS.close();

            byte[] result = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return result;
        } catch (IOException ignore) {
        }

        return new byte[0];
    }

    /**
     * Returns "" when MD5 is unavailable, the file cannot be opened, or reading fails partway.
     */
    static String computeMd5(File srcFile) {
        String hash = "";

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignore) {
            return hash;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(srcFile);
        } catch (FileNotFoundException ignore) {
            return hash;
        }

        byte[] buffer = new byte[8192];
        int bytesRead = -1;
        try {
            while ((bytesRead = is.read(buffer)) > 0) {
                md5.update(buffer, 0, bytesRead);
            }
            byte[] hashData = md5.digest();
            // Signum 1 makes the digest a positive number; toString(16) drops leading zeros, so
            // the text is left-padded back to 32 hex digits. A digest starting with byte 0x0a
            // therefore keeps its leading "0".
            BigInteger bigInt = new BigInteger(1, hashData);
            hash = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                CrashLog.error("Failed to close inputstream. Exception message : " + e.getMessage());
            }
        }

        return hash;
    }

    /**
     * Null and empty input both give ""; Base64.DEFAULT inserts line breaks into longer output.
     */
    static String encodeBase64(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }

        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    // Lists shared libraries in the directory (recursive).
    private static List<File> listNativeLibraries(File dir) {
        List<File> list = new ArrayList<>();
        // listFiles returns null for a missing or unreadable directory, which is treated the same
        // as an empty one.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return list;
        }
        for (File child : files) {
            if (child.isDirectory()) {
                list.addAll(listNativeLibraries(child));
            } else if (child.getName().endsWith(".so")) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Returns up to the given number of the most recent logcat lines in time format, each ending
     * in "\n"; a count below 1 returns "".
     */
    static String readLogcat(int lines) {
        if (lines < 1) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        Process process = null;

        try {
            String[] args = {"logcat", "-v", "time", "-t", String.valueOf(lines)};
            // stderr is merged into stdout, so error text from logcat appears in the result; on
            // IOException whatever was read so far is returned.
            process = new ProcessBuilder(Arrays.asList(args)).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), getBlockSize());
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            CrashLog.error("IO exception occurred. Exception message : " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return builder.toString();
    }
}
