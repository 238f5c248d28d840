/*
 * KApiRequest subclass whose sendWithToken passes the delegate straight to the inherited send.
 */
package cn.seldevan.lib.utils;

public class YunApiRequest extends KApiRequest {

    public YunApiRequest(String path) {
        super(path);
    }

    public void sendWithToken(KApiDelegate delegate) {
        super.send(delegate);
    }
}
