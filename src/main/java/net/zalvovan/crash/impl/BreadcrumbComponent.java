/*
 * Records breadcrumbs, which are short timestamped records of app events, as one small file each
 * under the app's files directory, and reads them back for crash reports. Files of the running
 * session go to bc_current, named sessionId.NNN.bc, or sessionId.NNN.fbs.bc with a FlatBuffers
 * body when NDK support is enabled and a JSON body otherwise; NNN comes from a per-instance
 * counter. initialize moves the previous run's files to bc_last, may delete them, and writes a
 * session-start record before enabling the component. leaveBreadcrumb queues each write on a
 * single background thread, while the two load methods read, order and cap files for a report.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class BreadcrumbComponent extends CrashComponent {

    /**
     * Static, so every instance shares one worker thread; breadcrumb tasks run one at a time in
     * submission order, which keeps the counter, the repeat tracker and the file lists from being
     * changed by two tasks at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Returned by buildBreadcrumbBytes when the JSON body cannot be built; callers write nothing
     * for a zero-length result.
     */
    private final byte[] emptyBytes = new byte[0];

    /**
     * Next breadcrumb number for this instance, formatted as at least three digits in file names
     * (7 becomes 007, 1000 stays 1000). The repeat tracker steps it back so that a repeated
     * message reuses the previous number.
     */
    private AtomicInteger breadcrumbCounter = new AtomicInteger();
    /**
     * Names of network-event files in bc_current, oldest first; pruneOldFiles deletes the oldest
     * file so that this list and the handled-exception list stay at five entries each.
     */
    private CopyOnWriteArrayList<String> networkEventFiles = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> handledExceptionFiles = new CopyOnWriteArrayList<>();
    /**
     * Upper bound on the files returned by a load call.
     */
    private int maxBreadcrumbFiles;

    private RepeatedMessageTracker repeatTracker = new RepeatedMessageTracker();
    /**
     * Set once a non-network breadcrumb with content CRASH has been handled; from then on
     * leaveBreadcrumb drops every breadcrumb.
     */
    private AtomicBoolean crashLogged = new AtomicBoolean(false);
    private CrashReportNDKSupport ndkSupport;

    /**
     * Kinds of breadcrumb; the number is stored in each record. SESSION_START and USER_DEFINED
     * share 1, so a stored record does not tell them apart by type alone.
     */
    public enum BreadcrumbType {
        BREADCRUMB_SESSION_START(1),
        BREADCRUMB_USER_DEFINED(1),
        BREADCRUMB_HANDLED_EXCEPTION(2),
        BREADCRUMB_NETWORK_EVENT(3),
        BREADCRUMB_SYSTEM_EVENT(4),
        BREADCRUMB_CRASH(5);

        private int value;

        private BreadcrumbType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Previous Session : 이전 세션 정보를 읽어들임.
    // Current Session : 현재 세션 정보
    enum BreadcrumbSource {
        PREVIOUS_SESSION_BREADCRUMB,
        CURRENT_SESSION_BREADCRUMB
    }

    /**
     * Rejects a null context or ndkSupport with an Exception.
     */
    BreadcrumbComponent(Context context, CrashReportNDKSupport ndkSupport, int maxBreadcrumbFiles) throws Exception {
        if (context == null || ndkSupport == null) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.ndkSupport = ndkSupport;

        // Clamped to 2 through 1000: 0 becomes 2, 5000 becomes 1000, and 50 stays 50.
        if (maxBreadcrumbFiles < 2) {
            this.maxBreadcrumbFiles = 2;
        } else if (maxBreadcrumbFiles > 1000) {
            this.maxBreadcrumbFiles = 1000;
        } else {
            this.maxBreadcrumbFiles = maxBreadcrumbFiles;
        }
    }

    public void disable() {
        enabled.set(false);
    }

    public void initialize() {
        try {
            // Calling initialize on an already enabled component disables it rather than starting
            // a second session.
            if (isAvailable()) {
                CrashLog.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            // Order matters: the last run's files move to bc_last first, so cleanupEmptyDumps can
            // delete them and the new session-start record lands in bc_current once its .bc files
            // have moved.
            moveCurrentToLast();
            CrashLog.debug("initialize Breadcrumb, sessionId = " + sessionId);
            cleanupEmptyDumps();

            recordSessionStart();

            // Set only after the session-start record is written; recordSessionStart does not
            // check availability, while leaveBreadcrumb and the loaders refuse to work before this
            // point.
            enabled.set(true);
            CrashLog.info(BreadcrumbComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLog.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Writes on the caller's thread, not the executor, and uses elapsed milliseconds as the time,
     * unlike leaveBreadcrumb, which uses the session id for this type. A failed write is logged
     * and initialization goes on.
     */
    void recordSessionStart() {
        long now = SystemInfo.getElapsedMillis();
        BreadcrumbType type = BreadcrumbType.BREADCRUMB_SESSION_START;

        File breadcrumbFile;
        if (ndkSupport.isEnabled()) {
            // An .fbs.bc name tells buildBreadcrumbBytes and the loaders that the body is
            // FlatBuffers; the name still ends in .bc, so directory filters pick up both kinds.
            breadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".fbs.bc");
        } else {
            breadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".bc");
        }

        byte[] result = buildBreadcrumbBytes(breadcrumbFile, "SESSION_START", type, null, now);
        // A null or empty result means the body could not be built, so no file is created.
        if (result != null && result.length > 0) {
            try {
                FileUtils.writeBytes(result, breadcrumbFile);
                CrashLog.debug("leaveBreadcrumb = [content : SESSION_START, now : " + now + ", type : " + type.getValue() + "]");
            } catch (IOException e) {
                CrashLog.error("Error to save breadcrumb file.");
            }
        }
    }

    /**
     * Renames every .bc file, plain or .fbs.bc, from bc_current into bc_last under the same name;
     * a missing bc_current gives a null listing and nothing is moved.
     */
    void moveCurrentToLast() {
        File currentDir = new File(context.getFilesDir(), "/nmscrash//bc_current");

        if (!currentDir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLog.debug("Looking for files in " + currentDir.getAbsolutePath());

        String[] dumpFiles = currentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        if (dumpFiles == null) {
            return;
        }

        for (String filename : dumpFiles) {
            new File(context.getFilesDir(), "/nmscrash//bc_current/" + filename).renameTo(new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename));
        }
    }

    /**
     * Deletes every .bc file in bc_last.
     */
    void clearLastBreadcrumbs() {
        File lastDir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!lastDir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");

            return;
        }

        CrashLog.debug("Looking for files in " + lastDir.getAbsolutePath());

        String[] dumpFiles = lastDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });
        for (String filename : dumpFiles) {
            new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename).delete();
        }
    }

   /**
    * An existing but empty dump_current means no crash dump is waiting, so the previous run's
    * breadcrumbs in bc_last are discarded; a missing directory or a failed listing keeps them.
    */
   void cleanupEmptyDumps() {
        File dumpCurrentDir = new File(context.getFilesDir(), "/nmscrash//dump_current");

        if (dumpCurrentDir.exists()) {
            File[] files = dumpCurrentDir.listFiles();
            if (files != null && files.length == 0) {
                clearLastBreadcrumbs();
            }
        }
    }
    /**
     * Deletes every file in bc_last whose name starts with prefix, including files that do not end
     * in .bc.
     */
    void deleteLastWithPrefix(final String prefix) {
        File lastDir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!lastDir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");

            return;
        }

        CrashLog.debug("Looking for files in " + lastDir.getAbsolutePath());

        String[] dumpFiles = lastDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        for (String filename : dumpFiles) {
            new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename).delete();
        }
    }

    /**
     * Returns the bodies of bc_last files whose names start with prefix, ordered by breadcrumb
     * number and capped at maxBreadcrumbFiles; the list is empty when the component is unavailable
     * or bc_last is missing.
     */
    ArrayList<byte[]> loadLastBreadcrumbs(final String prefix) {
        ArrayList<byte[]> result = new ArrayList<>();

        if (!isAvailable()) {
            CrashLog.error("BreadcrumbComponent is not available.");

            return result;
        }

        File lastDir = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if (!lastDir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");

            return new ArrayList<>();
        }

        CrashLog.debug("Looking for files in " + lastDir.getAbsolutePath());

        String[] dumpFiles = lastDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });

        // Orders by the number between the first and second dot: sid.012.bc gives 12, so
        // sid.002.bc sorts before it. Names whose second part is not a number compare as equal.
        Arrays.sort(dumpFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int f1LogNumber = Integer.parseInt(o1.split("\\.")[1]);
                    int f2LogNumber = Integer.parseInt(o2.split("\\.")[1]);
                    return f1LogNumber - f2LogNumber;
                }
                catch (Exception e)
                {
                    return 0;
                }
            }
        });

        // keepNewest trims the sorted names to maxBreadcrumbFiles entries.
        if (dumpFiles.length > maxBreadcrumbFiles) {
            dumpFiles = keepNewest(dumpFiles);
        }

        for (String filename : dumpFiles) {
            if (filename.contains(prefix)) {
                byte[] logReadBuffer = FileUtils.readBytes(new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename));

                // Zero-length files are skipped; FlatBuffers files are included only when
                // FlatbuffersUtils accepts them as a breadcrumb, and JSON files are included as
                // read.
                if(logReadBuffer.length < 1){
                    continue;
                }
                if(filename.contains("fbs")){
                    if(FlatbuffersUtils.isValid(FlatbuffersUtils.Type.BREADCRUMB,logReadBuffer)){
                        result.add(logReadBuffer);
                    }
                }else {
                    result.add(logReadBuffer);
                }
            }
        }
        return result;
    }

    /**
     * PREVIOUS_SESSION_BREADCRUMB first moves bc_current into bc_last, so the search there also
     * covers files just moved. In both cases only names containing the current sessionId are
     * returned, ordered and capped as in loadLastBreadcrumbs.
     */
    ArrayList<byte[]> loadSessionBreadcrumbs(BreadcrumbSource breadcrumbSource) {
        ArrayList<byte[]> result = new ArrayList<>();

        if (!isAvailable()) {
            CrashLog.error("BreadcrumbComponent is not available.");

            return result;
        }

        String pathToSearch;

        if (breadcrumbSource == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB) {
            moveCurrentToLast();

            pathToSearch = "/nmscrash//bc_last";
        } else {
            pathToSearch = "/nmscrash//bc_current";
        }

        File currentDir = new File(context.getFilesDir(), pathToSearch);
        if (!currentDir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");

            return new ArrayList<>();
        }

        CrashLog.debug("Looking for files in " + currentDir.getAbsolutePath());

        String[] dumpFiles = currentDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });
        Arrays.sort(dumpFiles, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                try {
                    int f1LogNumber = Integer.parseInt(f1.split("\\.")[1]);
                    int f2LogNumber = Integer.parseInt(f2.split("\\.")[1]);
                    return f1LogNumber - f2LogNumber;
                }
                catch (Exception e)
                {
                    return 0;
                }
            }
        });

        if (dumpFiles.length > maxBreadcrumbFiles) {
            dumpFiles = keepNewest(dumpFiles);
        }

        for (String filename : dumpFiles) {
            if (filename.contains(sessionId)) {
                byte[] logReadBuffer = FileUtils.readBytes(new File(context.getFilesDir(), pathToSearch + "/" + filename));
                if(logReadBuffer.length < 1){
                    continue;
                }
                if(filename.contains("fbs")){
                    if(FlatbuffersUtils.isValid(FlatbuffersUtils.Type.BREADCRUMB,logReadBuffer)){
                        result.add(logReadBuffer);
                    }
                }else {
                    result.add(logReadBuffer);
                }
            }
        }

        return result;
    }

    /**
     * Queues the write and returns at once; the body runs later on the shared executor, so
     * availability and the crash flag are checked when it runs, not when it is called.
     */
    void leaveBreadcrumb(final String content, final BreadcrumbType type, final ReportTasks.BreadcrumbSerializer serializer) {
        Runnable task = new Runnable() {
            public void run() {
                byte[] result;

                if (isAvailable()) {
                    if (!crashLogged.get()) {
                        if (type != null) {
                            // The CRASH breadcrumb itself is still written; only those after it
                            // are dropped. Network events never set the flag, whatever their
                            // content.
                            if (!type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                                if (content.equals("CRASH")) {
                                    crashLogged.set(true);
                                }
                            }

                            String stringToAddToBuffer;

                            if (BreadcrumbType.BREADCRUMB_USER_DEFINED.equals(type) || BreadcrumbType.BREADCRUMB_NETWORK_EVENT.equals(type)) {
                                stringToAddToBuffer = content;
                            } else {
                                if (content.length() < 500) {
                                    stringToAddToBuffer = content;
                                } else {
                                    stringToAddToBuffer = content.substring(0, 490);
                                }
                            }

                            // User-defined and network breadcrumbs keep their content as given and
                            // clear the repeat tracker, so a repeat count never spans them; every
                            // other type goes through dedupeMessage, whose result is what gets
                            // stored.
                            if (type == BreadcrumbType.BREADCRUMB_USER_DEFINED || type == BreadcrumbType.BREADCRUMB_NETWORK_EVENT) {
                                repeatTracker.reset();
                            } else {
                                stringToAddToBuffer = repeatTracker.dedupeMessage(content);
                            }

                            long now = SystemInfo.getElapsedMillis();

                            // SESSION_START breadcrumbs use the session id, parsed as a number, as
                            // their time instead of elapsed milliseconds; parseLong throws on a
                            // non-numeric id.
                            if (BreadcrumbType.BREADCRUMB_SESSION_START.equals(type)) {
                                now = Long.parseLong(getSessionId());
                            }
                            File breadcrumbFile;

                            // The counter is read here, after dedupeMessage; a repeat has just
                            // stepped the counter back, so this call gets the deleted file's
                            // number again.
                            if (ndkSupport.isEnabled()) {
                                breadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".fbs.bc");
                            } else {
                                breadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + "." + String.format("%03d", breadcrumbCounter.getAndIncrement()) + ".bc");

                            }

                            // Registering before the write means pruning deletes an older file of
                            // the same kind, never this one.
                            trackBreadcrumbFile(breadcrumbFile, type);

                            result = buildBreadcrumbBytes(breadcrumbFile, stringToAddToBuffer, type, serializer, now);

                            if (result != null && result.length > 0) {
                                 try {
                                     FileUtils.writeBytes(result, breadcrumbFile);
                                     CrashLog.debug("leaveBreadcrumb = [content : " + stringToAddToBuffer + ", now : " + now + ", type : " + type.getValue() + "]");
                                 } catch (IOException e) {
                                     CrashLog.error("Error to save breadcrumb file.");
                                 }

                            }
                        }
                    }
                } else {
                    CrashLog.error("BreadcrumbComponent is not available.");
                }
            }
        };

        executor.execute(task);
    }

    /**
     * Chooses the body format from the file name and NDK state. For FlatBuffers, without a
     * serializer and for any type but network events the text is encoded by FlatbuffersUtils, and
     * otherwise the serializer builds the whole body. For JSON, an object holds content, now and
     * type, where network events take content from the serializer; the bytes use the platform
     * default charset.
     */
    private byte[] buildBreadcrumbBytes(File file, String text, BreadcrumbType type, ReportTasks.BreadcrumbSerializer serializer, long now) {
        if (file.getName().contains("fbs") && ndkSupport.isEnabled()) {
            if (serializer == null && !type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                return FlatbuffersUtils.createBreadcrumb(text, now, type.getValue());
            } else {
                return serializer.serialize(now, type.getValue());
            }
        } else {
            JSONObject jsonObject = new JSONObject();

            try {
                if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                    jsonObject.put("content", serializer.getContent());
                } else {
                    jsonObject.put("content", text);
                }

                jsonObject.put("now", now);
                jsonObject.put("type", type.getValue());
            } catch (JSONException e) {
                CrashLog.error("Error to make json object. exception message : " + e.getMessage());
                return emptyBytes;
            }
            return jsonObject.toString().getBytes();
        }
    }

    private void trackBreadcrumbFile(File file, BreadcrumbType type) {
        // Only handled exceptions and network events are tracked and pruned; other types are never
        // pruned here.
        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION) || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
                handledExceptionFiles.add(file.getName());
            } else {
                networkEventFiles.add(file.getName());
            }

            pruneOldFiles(type);
        }
    }

    /**
     * Walks the sorted names and keeps at most maxBreadcrumbFiles; when full it drops the entry at
     * index 1, which exists because the cap is at least 2, so the first name stays and later ones
     * slide. With a cap of 3 and names 0 to 4, the result is 0, 3, 4.
     */
    private String[] keepNewest(String[] filenames) {
        CopyOnWriteArrayList<String> result = new CopyOnWriteArrayList<>();

        for (String filename : filenames) {
            if (result.size() >= maxBreadcrumbFiles) {
                result.remove(1);
            }

            result.add(filename);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * When a list reaches six names, its oldest file is deleted from bc_current and its name
     * dropped, leaving five; for example, the sixth handled exception removes the first one's
     * file. A file already gone is only dropped from the list.
     */
    private void pruneOldFiles(BreadcrumbType type) {
        File fileToDelete = null;

        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
            if (handledExceptionFiles.size() >= 6) {
                fileToDelete = new File(context.getFilesDir(), "/nmscrash//bc_current/" + handledExceptionFiles.get(0));
                handledExceptionFiles.remove(0);
            }
        } else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (networkEventFiles.size() >= 6) {
                fileToDelete = new File(context.getFilesDir(), "/nmscrash//bc_current/" + networkEventFiles.get(0));
                networkEventFiles.remove(0);
            }
        }

        if (fileToDelete != null && fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    // Collapses consecutive identical messages into one breadcrumb carrying a repeat count.
    private class RepeatedMessageTracker {
        /**
         * Kept with its original case; the comparison ignores case, so Timeout followed by TIMEOUT
         * counts as a repeat.
         */
        String lastMessage = "";
        int repeatCount = 0;

        // Deletes the previous breadcrumb file so its number is reused for the repeated message.
        private void removeLastRepeatFile() {
            String filename;

            // decrementAndGet undoes the previous getAndIncrement: after .004 is written the
            // counter is 5, it goes back to 4, .004 is deleted, and the next write reuses 004.
            if (ndkSupport.isEnabled()) {
                filename = sessionId + "." + String.format("%03d", breadcrumbCounter.decrementAndGet()) + ".fbs.bc";
            } else {
                filename = sessionId + "." + String.format("%03d", breadcrumbCounter.decrementAndGet()) + ".bc";
            }

            FileUtils.deleteFile(new File(context.getFilesDir(), "/nmscrash//bc_current/" + filename));
        }

        /**
         * Example: A stored as .004 and then A again gives count 2, .004 is deleted, and A :
         * occurred 2 times is written as .004 in its place. A null or empty message returns an
         * empty string and leaves the tracker unchanged.
         */
        private String dedupeMessage(String message) {
            String formattedMessage;

            if (TextUtils.isEmpty(message)) {
                formattedMessage = "";
            } else {
                if (lastMessage.equalsIgnoreCase(message.toLowerCase())) {
                    this.repeatCount++;

                    removeLastRepeatFile();
                    formattedMessage = String.format("%s : occurred %d times", message, this.repeatCount);
                } else {
                    this.lastMessage = message;
                    this.repeatCount = 1;
                    formattedMessage = message;
                }
            }

            return formattedMessage;
        }

        /**
         * Clears the tracker so that the next message starts a new count even if it equals the
         * last one.
         */
        void reset() {
            this.lastMessage = "";
            this.repeatCount = 0;
        }
    }
}
