/*
 * The contract both storage services implement: each upload variant takes a key and token and
 * returns an h_2 of UploadResult.
 */
package com.lanlatro.aipeilian.upload;

import i.c.h_2;

import java.io.File;

public interface Uploader {

    void refreshCredentials();

    h_2<UploadResult> uploadFile(File file, String key, String token);

    h_2<UploadResult> uploadPath(String path, String key, String token);

    h_2<UploadResult> uploadBytes(byte[] data, String key, String token);
}
