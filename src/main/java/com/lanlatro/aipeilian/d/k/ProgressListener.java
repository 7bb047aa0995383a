/*
 * Receives download progress as a current and a total amount. DownloadModel calls it on the main
 * thread with a null item.
 */
package com.lanlatro.aipeilian.d.k;

import com.lanlatro.aipeilian.d.DownloadItem;

public interface ProgressListener {

    /**
     * 下载进度回调
     *
     * @param item    下载任务信息
     * @param current 当前进度大小
     * @param total   文件大小
     */
    void onProgress(DownloadItem item, long current, long total);
}
