package com.talteria.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * The one folder that holds every local image (photos, thumbnails, covers) in the app's
     * external files. The folder is created if missing; the path has no trailing slash.
     */
    public static String getImagePath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
