/*
 * Downloads a URL into the cache folder of the given type, under the given name, through
 * DownloadModel, and reports the saved file or the failure to the DownloadListener on the main
 * thread.
 */
package com.lanlatro.aipeilian.d;

import android.content.Context;
import android.text.TextUtils;

import com.lanlatro.aipeilian.d.k.DownloadListener;
import com.lanlatro.aipeilian.d.l.DownloadModel;

import app.common.ThrowableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class Downloader {
    private static volatile Downloader instance;
    private final Context context;

    private Downloader(Context context) {
        this.context = context;
    }

    public static Downloader getInstance(Context context) {
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    instance = new Downloader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void download(int type, String name, String url, DownloadListener listener) {
        DownloadItem item = new DownloadItem(type, name, url);
        File dir = FileCacheHelper.getCacheDir(context, type);
        DownloadModel downloadModel = new DownloadModel(null, url, dir, name, 2, null);
        downloadModel.setPresetFile(new File(dir, name));
        downloadModel.download()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> {
                    // An empty path means nothing was saved.
                    if (TextUtils.isEmpty(path)) {
                        listener.onError(item, -1, "download failed: " + url);
                    } else {
                        listener.onComplete(item, new File(path));
                    }
                }, throwable -> listener.onError(item, -2, ThrowableUtils.getRootCauseMessage(throwable)));
    }
}
