/*
 * Receives the outcome of a model info request: the bean on success, or a text message on failure.
 */
package com.lanlatro.aipeilian.f;

import com.lanlatro.aipeilian.bean.ModelInfoBean;

public interface ModelUpdateListener {

    /**
     * 模型信息获取成功
     */
    void onModelReady(ModelInfoBean bean);

    /**
     * 错误消息提示
     */
    void onModelError(String message);
}
