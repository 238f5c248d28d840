/*
 * Callbacks that tell a request's sender whether it completed or failed.
 */
package cn.seldevan.lib.utils;

public interface KApiDelegate {
    public void onComplete(KApiRequest request);
    public void onFail(KApiRequest request);
}
