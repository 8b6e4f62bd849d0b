/*
 * Static file helpers for app-private storage and external volumes. They create named directories
 * under the app files dir, read and write whole files as default-charset strings, delete trees,
 * sum sizes, and find a removable volume from /proc/mounts. computeSize adds into the shared
 * static totalSize without resetting it, so callers zero it first. getStorageRoots depends on
 * findSdCardPath and calls it twice.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
    public static long totalSize;


    /**
     * Returns the directory File whether or not mkdirs succeeded.
     */
    public static File getOrCreateDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            new File(context.getFilesDir(), name).mkdirs();
        }
        return new File(context.getFilesDir(), name);
    }


    /**
     * Reads as many bytes as available() reports in a single read, and returns null on any
     * IOException.
     */
    public static String readFile(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer);
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Children are deleted first, and a directory is removed only if it lists as empty afterwards,
     * so one file that can't be deleted keeps all its parents. Each deleted file is then passed to
     * the media scanner so its index entry is refreshed.
     */
    public static void deleteRecursively(Context context, File directory) {
        if (!directory.exists()) {
            return;
        }
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(context, file);
                }
            }
            File[] remainingFiles = directory.listFiles();
            if (remainingFiles != null && remainingFiles.length == 0) {
                directory.delete();
            }
        }
        if (directory.isFile()) {
            directory.delete();
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{directory.getAbsolutePath()}, null, null);
        }
    }

    /**
     * Creates the file if needed, overwrites it with the string's default-charset bytes, and
     * returns false on any IOException.
     */
    public static boolean writeFile(File file, String content) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(content.getBytes());
                outputStream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns only primary external storage when no removable mount is found. Otherwise the second
     * entry is replaced by any /storage/ child whose name matches case-insensitively, so a mount
     * point ending in ext becomes /storage/EXT if that exists.
     */
    public static File[] getStorageRoots() {
        if (findSdCardPath() == null) {
            return new File[]{Environment.getExternalStorageDirectory()};
        }
        File[] roots = {Environment.getExternalStorageDirectory(), new File(findSdCardPath())};
        File[] storageDirs = new File("/storage/").listFiles();
        if (storageDirs != null) {
            for (File file : storageDirs) {
                if (file.getName().equalsIgnoreCase(roots[1].getName())) {
                    roots[1] = file;
                }
            }
        }
        return roots;
    }

    /**
     * Takes the first mounts line that mentions fat but neither secure nor asec, and uses its
     * second whitespace-separated field unless that equals the primary storage path; on any
     * exception it returns whatever was found so far.
     */
    public static String findSdCardPath() {
        String sdCardPath = null;
        String path = Environment.getExternalStorageDirectory().getPath();
        try {
            FileReader fileReader = new FileReader(new File("/proc/mounts"));
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                } else if (!line.contains("secure") && !line.contains("asec") && line.contains("fat")) {
                    String[] parts = line.split("\\s");
                    if (parts.length >= 2 && !parts[1].equals(path)) {
                        sdCardPath = parts[1];
                        break;
                    }
                }
            }
            fileReader.close();
            bufferedReader.close();
        } catch (Exception e) {
        }
        return sdCardPath;
    }

    /**
     * Example: a folder holding files of 100 and 250 bytes adds 350 to totalSize.
     */
    public static void computeSize(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    computeSize(child);
                }
            }
        }
        if (file.isFile()) {
            totalSize += file.length();
        }
    }
}
