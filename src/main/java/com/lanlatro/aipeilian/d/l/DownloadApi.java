/*
 * Declares the two requests DownloadModel picks by requestType: 1 fills the {path} template, any
 * other value passes a whole URL.
 */
package com.lanlatro.aipeilian.d.l;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import retrofit2.Call;

public interface DownloadApi {

    @GET("{path}")
    Call<ResponseBody> downloadByPath(@Path("path") String path);

    @Streaming
    @GET
    Call<ResponseBody> downloadStreaming(@Url String url);
}
