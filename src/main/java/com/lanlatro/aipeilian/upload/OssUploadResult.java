/*
 * Wraps an OSS put outcome as an UploadResult of type 2, the platForm value UploadManager uses for
 * OSS, exposing the object key and ETag as hash.
 */
package com.lanlatro.aipeilian.upload;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

class OssUploadResult extends UploadResult {

     PutObjectRequest request;
     PutObjectResult result;
     boolean success;

    public OssUploadResult(boolean success, String message, PutObjectRequest request, PutObjectResult result) {
         this.success = success;
         this.request = request;
        this.result = result;
    }

    @Override
     int getType() {
        return 2;
    }
    @Override
     String getHash(){
        // A failed upload has a null result, so it gives "" here, as does an empty ETag.
        if (result != null && !TextUtils.isEmpty(result.getETag())){
            return result.getETag();
        }
        return "";

    }
    @Override
     String getKey(){
       // Null only when no request was given.
       return  request!=null?request.getObjectKey():null;
    }
    @Override
     boolean isSuccess(){
        return success;
    }

}
