/*
 * Single source of the newest ModelInfoBean, as an h_2 of BaseResponse. ModelApiImpl provides it.
 */
package com.lanlatro.aipeilian.f;

import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;

import i.c.h_2;

public interface ModelApi {

    h_2<BaseResponse<ModelInfoBean>> getNewModel();
}
