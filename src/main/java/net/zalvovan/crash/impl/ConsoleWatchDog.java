/*
 * Runs logcat on its own thread and passes each output line either to a remote host and port
 * through RealtimeLogSender or into an appended per-session console file, depending on the mode
 * fixed in the constructor. With DISABLE the thread ends at once. In FILE mode, closeWriter and
 * reopenWriter close and reopen the file while the same logcat reader keeps going, and lines read
 * while it is closed are dropped.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

class ConsoleWatchDog extends Thread {

    enum LogMode {
        REALTIME,
        FILE,
        DISABLE
    }

    /**
     * Buffer size for both the logcat reader and the file writer, read once and shared by every
     * instance.
     */
    private static final int bufferSize = SystemInfo.getBlockSize();

    private Context context;
    private String sessionId;
    private ConsoleSettings settings;
    private LogMode mode;

    /** for Realtime */
    private String host;
    private int port;

    /** for FILE */
    private File logFile;
    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;

    /** the logcat process that run reads */
    private volatile Process process;

    /**
     * @param logMode
     *            REALTIME : send lines to target, FILE : write lines to the session console file, the others : DISABLE
     * @param target
     *            "host:port" used in REALTIME mode
     */
    ConsoleWatchDog(Context context, ConsoleSettings settings, String sessionId, LogMode logMode, String target) {
        this.context = context;
        this.sessionId = sessionId;
        this.settings = settings;

        if (logMode == LogMode.REALTIME) {
            try {
                // An empty target returns before mode is set, leaving it null: run then starts
                // logcat but leaves the loop on the first line, and the log switch below is never
                // turned on.
                if (TextUtils.isEmpty(target)) {
                    return;
                }
                parseTarget(target);
                mode = logMode;
            } catch (IOException e) {
                mode = LogMode.DISABLE;
            }
        } else if (logMode == LogMode.FILE) {
            try {
                openFileWriter();
                mode = logMode;
            } catch (IOException e) {
                mode = LogMode.DISABLE;
            }
        } else {
            mode = LogMode.DISABLE;
        }

        // Any working mode also turns on CrashLog and the Zalvovan configuration logging.
        if (mode != LogMode.DISABLE) {
            enableZalvovanLog();
        }
    }

    /**
     * Splits on colon and needs exactly two parts: loghost:9000 gives host loghost and port 9000,
     * while a target with no colon or with more than one throws IOException, and the constructor
     * then sets DISABLE.
     */
    private void parseTarget(String target) throws IOException {
        String[] tokens = target != null ? target.split(":") : new String[0];

        if (2 != tokens.length) {
            throw new IOException();
        }

        host = tokens[0];
        port = Integer.parseInt(tokens[1]);
    }

    private void writeLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }

        // A local copy, since closeWriter may drop the writer on another thread meanwhile.
        BufferedWriter writer = bufferedWriter;
        if (null != writer) {
            try {
                writer.write(line);
                writer.newLine();
            } catch (IOException e) {
                CrashLog.error("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }
    }

    private String buildLogPath() {
        return "/nmscrash/console_current/" + sessionId + ".console";
    }

    /**
     * Opens in append mode, so a reopened writer continues the same session file; a missing
     * console_current directory makes FileWriter throw.
     */
    private void openFileWriter() throws IOException {
        String logPath = buildLogPath();
        logFile = new File(context.getFilesDir(), logPath);
        fileWriter = new FileWriter(logFile, true);
        bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
    }

    public void run() {
        setName("|Console-Tracker|");

        if (mode == LogMode.DISABLE) {
            return;
        }

        try {
            String[] cmd = { "logcat", "-v", "time" };
            // Standard error is merged into the read stream, so one reader sees all of logcat's
            // output in the time format.
            process = new ProcessBuilder(Arrays.asList(cmd)).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);

            String line = null;

            // The loop blocks until logcat ends, so this thread runs for as long as logcat does.
            // interrupt ends logcat.
            while ((line = reader.readLine()) != null) {

                if (mode == LogMode.REALTIME) {
                    RealtimeLogSender.sendLine(host, port, line, settings.getAppKey(), settings.getGameCode());
                }
                else if (mode == LogMode.FILE) {
                    writeLine(line);
                }
                else {
                    // Any mode other than REALTIME or FILE ends reading.
                    break;
                }
            }
        }
        catch(IOException e) {
            CrashLog.error("IO Exception during logcat log reading. Error message : " + e.getMessage());
        }
        finally {
            // Ends logcat whether the loop finished, broke out or failed.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Also ends the logcat process, since a thread blocked in readLine does not see an interrupt.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        Process logcat = process;
        if (logcat != null) {
            logcat.destroy();
        }
    }

    /**
     * Flushes before closing so that buffered lines reach the file; the field is cleared only on
     * success, so a failed flush leaves the writer in place.
     */
    public void closeWriter() {
        if (bufferedWriter != null) {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
                bufferedWriter = null;
            } catch (IOException e) {
                CrashLog.error("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }
    }

    /**
     * Opens the session's console file again after closeWriter, on the same logcat reader.
     */
    public void reopenWriter() {
        // Acts only in FILE mode and only when the writer is closed, so a call on an open writer
        // does nothing.
        if (mode == LogMode.FILE && bufferedWriter == null) {
            try {
                openFileWriter();
            } catch (IOException e) {
                CrashLog.error("IOException occurred during reopenWriter of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }
    }

    /**
     * Turns on CrashLog, then calls setUseLog(true) by reflection on whichever of the two
     * Configuration classes loads first; a missing class or method, or a failed call, is only
     * logged, and CrashLog stays enabled.
     */
    private void enableZalvovanLog() {
        CrashLog.setLogEnabled(true);

        try {
            Class<?> zalvovanSConfigClass;
            try {
                zalvovanSConfigClass = Class.forName("net.zalvovan.Configuration");
            } catch (ClassNotFoundException e) {
                zalvovanSConfigClass = Class.forName("com.zalvovan.Configuration");
            }
            Method setLogEnableMethod = zalvovanSConfigClass.getDeclaredMethod("setUseLog", boolean.class);

            if (setLogEnableMethod != null) {
                setLogEnableMethod.setAccessible(true);
                setLogEnableMethod.invoke(zalvovanSConfigClass, true);
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException e) {
            CrashLog.error("ZalvovanS Log Enable Failed");
        }
    }
}
