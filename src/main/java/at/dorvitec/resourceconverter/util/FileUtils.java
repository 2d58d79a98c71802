/*
 * Blocking java.io helpers that read or write whole files as UTF-8 text, copy files and directory
 * trees, and delete trees. The writers create missing parent folders and truncate existing files,
 * and every stream opened here is closed in a finally block.
 */
package at.dorvitec.resourceconverter.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static String readFromFile(File file) throws IOException {
        // The whole file is buffered in memory before decoding.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        copy(file, content);
        return content.toString("UTF-8");
    }

    public static void writeToFile(File file, String content) throws IOException {
        // Expects a path with a parent folder; if mkdirs fails, the error surfaces from
        // FileOutputStream.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(to);
        try {
            copy(from, out);
        } finally {
            out.close();
        }
    }

    /**
     * Closes only its input; the caller owns out.
     */
    private static void copy(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public static void copyDirectory(File from, File to) throws IOException {
        to.mkdirs();
        File[] children = from.listFiles();
        // listFiles gives null when from is not a readable directory; files already in to are kept
        // or overwritten.
        if (children == null) throw new IOException("Can't list " + from.getAbsolutePath());
        for (File child : children) {
            if (child.isDirectory()) {
                copyDirectory(child, new File(to, child.getName()));
            } else {
                copyFile(child, new File(to, child.getName()));
            }
        }
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Runs after the children, so a directory is empty by now; a failed delete goes
        // unreported.
        file.delete();
    }
}
