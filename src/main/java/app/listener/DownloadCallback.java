/*
 * Download events: DownloadWorker delivers the first four on the main thread, and DownloadInfoTask
 * calls the last two.
 */
package app.listener;

public interface DownloadCallback {
    public void onDownloadStart();
    public void onProgress(int percent);
    public void onComplete();
    public void onError(Exception e);
    public void onFailed(int code,String msg);
    public void onSaved(long size,String url);
}
