/*
 * Chooses a cache root and returns the "record" folder beneath it.
 */
package com.lanlatro.aipeilian.recorder;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class RecordDirectory {
    private static File getCacheRoot(Context context){
        File cacheRoot = null;
        // Uses the external cache only when external storage is mounted; if that gives null or a
        // missing folder, the internal cache is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            cacheRoot = context.getExternalCacheDir();
        }
        if(cacheRoot==null||!cacheRoot.exists()){
            cacheRoot = context.getCacheDir();
        }
        return cacheRoot;
    }

    public static File getRecordDir(Context context){
        File cacheRoot = getCacheRoot(context);
        // Builds the File path only; the directory is not created here.
        return new File(cacheRoot,"record");
    }

}
