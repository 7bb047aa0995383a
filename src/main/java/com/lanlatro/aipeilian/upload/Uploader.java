/*
 * The contract both storage services implement: each upload variant takes a key and token and
 * returns an Observable of UploadResult.
 */
package com.lanlatro.aipeilian.upload;

import io.reactivex.Observable;

import java.io.File;

public interface Uploader {

    void refreshCredentials();

    Observable<UploadResult> uploadFile(File file, String key, String token);

    Observable<UploadResult> uploadPath(String path, String key, String token);

    Observable<UploadResult> uploadBytes(byte[] data, String key, String token);
}
