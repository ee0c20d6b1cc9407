/*
 * Stand-in for ShareSDK's PlatformDb: the authorization that the Platform stand-in stored.
 */
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String token;

    void put(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
