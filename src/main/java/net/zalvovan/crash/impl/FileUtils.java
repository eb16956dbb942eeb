/*
 * Small file helpers for the dumps: write a byte array whole, read a file whole, and delete a
 * file.
 */
package net.zalvovan.crash.impl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class FileUtils {

    static void writeBytes(byte[] data, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * The file's bytes, or none when it can't be read.
     */
    static byte[] readBytes(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from file.length(), and readFully fills it exactly; if the file
            // is shorter it throws EOFException, which is caught below.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            CrashLog.error("Failed to read " + file.getName() + " : " + e.getMessage());
            return new byte[0];
        }
    }

    static boolean deleteFile(File file) {
        // Gives false for a missing file as well as for a failed delete.
        return file.exists() && file.delete();
    }
}
