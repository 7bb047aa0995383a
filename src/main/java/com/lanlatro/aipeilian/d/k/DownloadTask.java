/*
 * Handle on one download job, giving its id, an integer progress setter that returns a boolean,
 * and a cancelled flag.
 */
package com.lanlatro.aipeilian.d.k;

public interface DownloadTask {
    /**
     * 获取下载任务标识
     *
     * @return 下载任务标识
     */
    int getId();

    /**
     * 更新下载进度
     *
     * @param progress 当前进度
     */
    boolean setProgress(int progress);

    /**
     * 是否已取消
     */
    boolean isCancelled();
}
