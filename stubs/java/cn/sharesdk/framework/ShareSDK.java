/*
 * Stand-in for ShareSDK's entry point: one Platform per name, kept for the process, so that an
 * authorization is stored between logins.
 */
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

    static {
        platforms.put(Wechat.NAME, new Wechat());
    }

    public static Platform getPlatform(String name) {
        return platforms.get(name);
    }
}
