/*
 * Creates report files and appends lines to them; createFile also stores the folder it used in the
 * static outputDir, which other code reads to find the files.
 */
package barcelona.develop.android.home.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Report and log files in the app's own files folder.
 */
public class FileLogger {

    public static File outputDir;

    // A new empty file "name.csv" in the app's files folder, or null when it can't be made.
    public static File createFile(Context context, String name) {
        // The external app folder is null when shared storage is unavailable; the internal files
        // folder is used then.
        outputDir = context.getExternalFilesDir(null);
        if (outputDir == null)
            outputDir = context.getFilesDir();

        File file = new File(outputDir, name + ".csv");
        try {
            outputDir.mkdirs();
            // Opening without append truncates, so an existing file with the same name is emptied.
            new FileOutputStream(file).close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public static void write(File file, String text) {
        // A null file, which createFile returns on failure, makes every write do nothing.
        if (file == null)
            return;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeBoth(File first, File second, String text) {
        write(first, text);
        write(second, text);
    }
}
