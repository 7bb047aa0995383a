/*
 * Decides after each download error whether to try again. Every error passes through shouldRetry,
 * which increments a counter kept for the life of the instance. While the counter stays within
 * maxRetries, it returns a value built from delayMillis, logged as a retry after that delay; after
 * that, it returns one built from the original throwable. TTSPlayer creates a new instance for
 * each download.
 */
package com.lanlatro.aipeilian.afiletool.ts;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * 下载失败后延迟重试
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
    private static final String TAG = "RetryWithDelay";
    /**
     * 重试次数
     */
    private int maxRetries =1;
    /**
     * 已重试次数
     */
    private int retryCount;
    /**
     * 重试延迟 毫秒
     */
    private int delayMillis = 1000;

    public RetryWithDelay(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = retryDelayMillis;
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> errors) throws Exception {
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) throws Exception {
                return shouldRetry(throwable);
            }
        });
    }

    private ObservableSource<?> shouldRetry(final Throwable throwable) throws Exception {
        // Pre-increment: with maxRetries 1, the first error gives count 1 and a retry, and the
        // second gives count 2 and the error is passed on.
        if (++retryCount<=maxRetries) {
            Log.d(TAG, "get error, it will try after "
                    + delayMillis + " millisecond, retry count " + retryCount);
            return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
        }
        return Observable.error(throwable);
    }
}
