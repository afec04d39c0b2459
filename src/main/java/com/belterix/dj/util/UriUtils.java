package com.belterix.dj.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils
{
    public static Uri getFileUri(Context context, File file)
    {
        if (file == null || context == null)
        {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return FileProvider.getUriForFile(context, "com.belterix.treeswitch.activity.dj.fileprovider", file);
        }
        else
        {
            return Uri.fromFile(file);
        }
    }
}
