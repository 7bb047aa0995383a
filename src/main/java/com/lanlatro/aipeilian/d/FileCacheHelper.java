/*
 * Names downloaded files on storage: one cache folder per type under the app's cache folder, and
 * inside it one file per URL, named by the MD5 of the URL so the same URL always maps to the same
 * file. Neither method creates anything; DownloadModel makes the folder when it downloads.
 */
package com.lanlatro.aipeilian.d;

import android.content.Context;

import com.lanlatro.aipeilian.util.Digest;

import java.io.File;

public class FileCacheHelper {

    public static File getCacheDir(Context context, int type) {
        return new File(context.getCacheDir(), "download" + File.separator + type);
    }

    public static File getCacheFile(Context context, String url, int type) {
        return new File(getCacheDir(context, type), Digest.hash(url));
    }
}
