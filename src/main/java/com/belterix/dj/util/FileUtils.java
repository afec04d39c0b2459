package com.belterix.dj.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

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
        // The buffer is first sized from available(), which may report fewer bytes than the
        // stream holds, so it grows until the stream ends.
        long fileSize = stream.available();

        if (fileSize > Integer.MAX_VALUE) {
            throw new IOException("File is to large");
        }

        byte[] buf = new byte[(int) fileSize];

        int offset = 0;

        int numRead = 0;

        while (true) {
            if (offset == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2 + 1);
            }
            numRead = stream.read(buf, offset, buf.length - offset);

            if (numRead < 0) {
                break;
            }

            offset += numRead;
        }

        // If the stream ends before the bytes available() promised, an IOException is thrown. The
        // caller's stream is closed only on the success path below.
        if (offset < fileSize) {
            throw new IOException("Could not completely read file ");
        }

        stream.close();

        return Arrays.copyOf(buf, offset);
    }
}
