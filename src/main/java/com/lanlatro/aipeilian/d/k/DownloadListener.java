/*
 * Reports how a download ends: onComplete with the finished file, or onError with a numeric error
 * code and a message, each given its DownloadItem.
 */
package com.lanlatro.aipeilian.d.k;

import com.lanlatro.aipeilian.d.DownloadItem;

import java.io.File;

public interface DownloadListener {


    /**
     * 下载成功回调
     *
     * @param item 下载任务信息
     * @param file 下载的文件
     */
    void onComplete(DownloadItem item, File file);

    /**
     * 下载错误回调
     *
     * @param item              下载任务信息
     * @param errorCode         错误码
     * @param errorMsg          错误消息
     */
    void onError(DownloadItem item, int errorCode, String errorMsg);
}
