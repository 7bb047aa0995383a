/*
 * Wraps a Qiniu completion as an UploadResult of type 1, matching platForm 1, with the hash read
 * from the response body.
 */
package com.lanlatro.aipeilian.upload;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class QiniuUploadResult extends UploadResult {

     String key;
     ResponseInfo responseInfo;
     JSONObject body;

    public QiniuUploadResult(String key, ResponseInfo info, JSONObject body) {

        this.key = key;
        responseInfo = info;
        this.body = body;
    }

    @Override
     int getType() {
        return 1;
    }
    @Override
     String getHash(){
        // A missing body, a missing field or an unreadable value all give "".
        if (body!=null&&body.has("hash")){
            try {
               return body.getString("hash");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";

    }
    @Override
     String getKey(){
       return key;
    }
    @Override
     boolean isSuccess(){
        // With no response info, the upload counts as failed.
        return responseInfo!=null&&responseInfo.isOK();
    }

}
