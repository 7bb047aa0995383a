/*
 * The envelope of every server answer: a code, a message and the typed result. Code 0 is success,
 * the code UploadManager tests before caching a token. Serializable so it can be stored whole.
 */
package com.lanlatro.aipeilian.practice.http;

import java.io.Serializable;

public class BaseResponse<T> implements Serializable {
    private int code;
    private String message;
    private T result;

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
