package com.belterix.dj.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Returns "" when external storage isn't mounted. Otherwise it creates a folder named after
     * AppConfig.appName if none exists.
     */
    public static String getAppStoragePath(Context context) {
        if (isExternalStorageMounted()) {
            String appStoragePath = Environment.getExternalStorageDirectory() + File.separator + AppConfig.appName;
            File appFolder = new File(appStoragePath);

            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }

            return appStoragePath;
        }

        return "";
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static byte[] readStreamBytes(InputStream stream) throws IOException {
        // The buffer is sized once from available(), and exactly that many bytes are read.
        long fileSize = stream.available();

        if (fileSize > Integer.MAX_VALUE) {
            throw new IOException("File is to large");
        }

        byte[] buf = new byte[(int) fileSize];

        int offset = 0;

        int numRead = 0;

        while (offset < buf.length) {
            numRead = stream.read(buf, offset, buf.length - offset);

            if (numRead < 0) {
                break;
            }

            offset += numRead;
        }

        // If the stream ends early, an IOException is thrown. The caller's stream is closed only
        // on the success path below.
        if (offset < buf.length) {
            throw new IOException("Could not completely read file ");
        }

        stream.close();

        return buf;
    }
}
