/*
 * Callback interface that receives a single integer code.
 */
package app.listener;

public interface CodeListener {
    public void onCode(int code);
}
