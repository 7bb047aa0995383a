/*
 * Downloads one file and exposes it as an Observable of String that emits the saved absolute path, or an
 * empty string when nothing was saved. download() makes sure saveDir exists and leaves the work to
 * emitDownload. emitDownload picks a request by requestType and streams the body through
 * saveResponse into a .tmp file. That file is then renamed to the target chosen by
 * resolveTargetFile. Throttled progress snapshots are posted to a main-looper handler, which calls
 * the ProgressListener.
 */
package com.lanlatro.aipeilian.d.l;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.lanlatro.aipeilian.d.HttpClientHolder;
import com.lanlatro.aipeilian.d.k.ProgressListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadModel {

    private final String baseUrl;
    private final OkHttpClient client;
    private final DownloadApi service;
    private final String apiPath;
    private final File saveDir;
    private final String fileName;
    private final int requestType;
    /**
     * While this is null, postProgress only logs each snapshot.
     */
    private ProgressListener listener;
    /**
     * Content length in whole mebibytes, recomputed on every chunk read.
     */
    private int totalMb;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whatever thread does
     * the download.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When set, used as the destination as is and name guessing is skipped. It must be set before
     * the body is saved.
     */
    private File presetFile;

    public DownloadModel(String baseUrl, String apiPath, File saveDir, String fileName, int requestType, OkHttpClient client) {
        this.baseUrl = baseUrl;
        this.apiPath = apiPath;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.requestType = requestType;
        // A null client falls back to the shared one from HttpClientHolder. service is built from
        // the chosen client once, in this constructor.
        if (client == null) {
            this.client = HttpClientHolder.getInstance().getClient();
        } else {
            this.client = client;
        }
        this.service = createService();
    }

    private DownloadApi createService() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(client);
        // An empty or null baseUrl falls back to a fixed default host.
        builder.baseUrl(TextUtils.isEmpty(baseUrl) ? "https://api.service.example" : baseUrl);
        return builder.build().create(DownloadApi.class);
    }

    /**
     * 保存到本地
     *
     * @return 保存文件
     */
    private File saveResponse(ResponseBody body, String contentDisposition, String url) {
        if (body == null) {
            return null;
        }
        InputStream is = null;
        byte[] buf = new byte[4096];

        File saveFile = null, tempFile = null;
        OutputStream os = null;
        // The body's contentLength(). It feeds totalMb and is the divisor of the percentage.
        long total = body.contentLength();
        // 当前进度值
        long current = 0;
        try {
            saveFile = resolveTargetFile(body, contentDisposition, url);

            // Bytes go to a sibling .tmp file, and only a successful rename gives the final name.
            // A partly written download is therefore never written under saveFile.
            tempFile = new File(saveFile.getAbsolutePath() + ".tmp");
            is = new BufferedInputStream(body.byteStream(), 8192);
            os = new FileOutputStream(tempFile);
            long startTs = System.currentTimeMillis();   // 开始下载时间
            int len;
            int nextUpdateSecond = 1;
            while ((len = is.read(buf)) != -1) {
                current += len;
                // Example: a total of 5,242,880 bytes gives totalMb 5. When current reaches
                // 2,621,440 bytes, currentMb rounds 2.5 up to 3 and progress is 50.
                totalMb = (int) (total / Math.pow(1024, 2.0));
                double currentMb = Math.round(current / Math.pow(1024, 2.0));
                int progress = (int) ((current * 100) / total);
                long duration = System.currentTimeMillis() - startTs;
                DownloadProgress downloadProgress = new DownloadProgress();
                downloadProgress.setTotal(totalMb);
                // The n-th update goes out on the first chunk read more than n seconds after
                // startTs. That allows at most one update per chunk, and snapshots built on
                // skipped chunks are thrown away.
                if (duration > 1000 * nextUpdateSecond) {
                    nextUpdateSecond++;
                    downloadProgress.setCurrent((int) currentMb);
                    downloadProgress.setProgress(progress);
                    // 更新进度
                    postProgress(downloadProgress);
                }
                os.write(buf, 0, len);
            }

            // Only a successful rename returns a file. Every other path ends in null.
            if (tempFile.renameTo(saveFile)) {
                return saveFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception after both files are resolved, the partial .tmp file is deleted and
            // the method returns null.
            if (saveFile != null && tempFile != null) {
                tempFile.delete();
            }
        } finally {
            // The two streams are closed in separate try blocks, so a failure while closing os
            // still lets is be closed.
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private File resolveTargetFile(ResponseBody body, String contentDisposition, String url) {
        // A preset destination wins over any name derived from the response.
        if (presetFile != null) {
            return presetFile;
        }
        // 响应可能没有 Content-Type
        String mimeType = body.contentType() != null ? body.contentType().toString() : null;
        // The name comes from the URL, the Content-Disposition value and the MIME type. A random
        // UUID is used if the result is empty.
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (TextUtils.isEmpty(guessed)) {
            guessed = UUID.randomUUID().toString();
        }
        // Example: song.bin becomes song. replace removes every occurrence of .bin, not only the
        // one at the end.
        if (guessed.endsWith(".bin")) {
            guessed = guessed.replace(".bin", "");
        }
        return new File(saveDir, guessed);
    }

    private void emitDownload(ObservableEmitter<String> emitter) throws Exception {
        Call<ResponseBody> call;
        // requestType 1 puts apiPath into downloadByPath's {path} template. Any other value passes
        // apiPath whole to downloadStreaming.
        if (requestType == 1) {
            call = service.downloadByPath(apiPath);
        } else {
            call = service.downloadStreaming(apiPath);
        }
        Request request = call.request();
        Request base = request.newBuilder().build();

        Response<ResponseBody> response = call.execute();
        // The URL used for naming is read from base, which is derived from call.request(); the
        // Content-Disposition value comes from the response.
        String contentDisposition = response != null ? response.headers().get("Content-Disposition") : null;
        File result = null;
        // A null response, or a response whose body() is null, skips saving and leads to the
        // empty-string emission.
        if (response != null && response.body() != null) {
            result = saveResponse(response.body(), contentDisposition, base.url().toString());
        }

        // Exactly one value is emitted, then completion. An empty string tells the subscriber that
        // no file was saved.
        if (result != null && result.exists()) {
            emitter.onNext(result.getAbsolutePath());
        } else {
            emitter.onNext("");
        }
        emitter.onComplete();
    }

    private void notifyProgress(DownloadProgress progress) {
        // Forwards the mebibyte values with a null item. The percentage is not passed on.
        listener.onProgress(null, progress.getCurrent(), progress.getTotal());
    }

    /**
     * 发送 下载进度
     *
     * @param progress 进度
     */
    private void postProgress(final DownloadProgress progress) {
        if (progress == null) {
            return;
        }

        if (listener != null) {
            // Each snapshot is a new object, so handing it to the main thread shares no mutable
            // state with the read loop.
            handler.post(() -> notifyProgress(progress));
        }

        Log.d("DownloadModel", String.format("sendProgress: progress:%d,current:%d,total:%d"
                , progress.getProgress(), progress.getCurrent(), progress.getTotal()));
    }

    public Observable<String> download() {
        // The directory is created as soon as download() is called. A failed mkdirs returns Observable.error
        // carrying a FileNotFoundException instead of starting a download.
        if (saveDir != null && !saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                return Observable.error(new FileNotFoundException(saveDir.getAbsolutePath() + " mkdirs failed"));
            }
        }
        // The request and file writing run inside the lambda given to Observable.create, not during this call.
        return Observable.create(emitter -> {
            emitDownload(emitter);
        });
    }

    public File getSaveDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setPresetFile(File presetFile) {
        this.presetFile = presetFile;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }
}
