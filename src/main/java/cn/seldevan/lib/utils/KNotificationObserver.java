/*
 * Callback that KNotificationCenter calls with the posted name and data.
 */
package cn.seldevan.lib.utils;

public interface KNotificationObserver {
    public void onReceiveNotification(String notification, Object data);
}
