/*
 * Implements ModelApi by handing the call straight to RetrofitClient.getApiService(), adding no
 * caching, threading or error handling of its own.
 */
package com.lanlatro.aipeilian.f;

import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;

import io.reactivex.Observable;

public class ModelApiImpl implements ModelApi {

    @Override
    public Observable<BaseResponse<ModelInfoBean>> getNewModel() {
        return RetrofitClient.getApiService().getNewModel();
    }
}
