/*
 * Single source of the newest ModelInfoBean, as an Observable of BaseResponse. ModelApiImpl provides it.
 */
package com.lanlatro.aipeilian.f;

import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;

import io.reactivex.Observable;

public interface ModelApi {

    Observable<BaseResponse<ModelInfoBean>> getNewModel();
}
