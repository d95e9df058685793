/*
 * Hands every file in one folder to the media scanner so the files get indexed.
 */
package barcelona.develop.android.home;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Makes the downloaded files visible when the phone is browsed from a computer.
 */
public class DataExporter {

    public static void export(Context context, File dir) {
        // listFiles gives null when the path is not a readable folder, so a null, missing or empty
        // folder ends the call with nothing scanned.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length == 0)
            return;

        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
