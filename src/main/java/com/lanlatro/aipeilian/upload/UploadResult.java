/*
 * The shared upload outcome; getType gives the platform code reported to onUploadComplete.
 */
package com.lanlatro.aipeilian.upload;

abstract class UploadResult {

    abstract int getType() ;
    abstract String getHash();
    abstract String  getKey();
    abstract boolean isSuccess();


}
