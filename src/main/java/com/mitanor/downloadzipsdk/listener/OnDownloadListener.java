package com.mitanor.downloadzipsdk.listener;

/**
 * 下载数据接口
 */
public interface OnDownloadListener {

    /**
     * 请求成功过
     *
     * @param result 请求返回的数据
     */
    void onRequestSuccess(String result);

    /**
     * 请求失败
     *
     * @param exception 异常信息
     */
    void onRequestFailed(Exception exception);

    /**
     * 开始下载
     */
    void onDownloadStart();

    /**
     * 下载中
     *
     * @param percent 进度
     */
    void onDownloading(int percent);

    /**
     * 下载完成
     */
    void onDownloadCompleted();

    /**
     * 下载异常
     *
     * @param exception 异常信息
     */
    void onDownloadFailed(Exception exception);
}
