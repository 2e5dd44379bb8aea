package com.mitanor.downloadzipsdk.listener;

/**
 * 网络监听
 */
public interface NetWorkListener {

    /**
     * 网络状态改变时
     *
     * @param netState 网络状态
     */
    void onNetWorkChange(int netState);
}
