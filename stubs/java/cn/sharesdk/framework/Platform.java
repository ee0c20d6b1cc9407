/*
 * Stand-in for ShareSDK's Platform (WeChat's service can't be had here). showUser authorizes the
 * user that the settings sharesdk.wechat.user and sharesdk.wechat.token name, or cancels when no
 * user is set; share prints what it would send to WeChat.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    private final PlatformDb db = new PlatformDb();
    private boolean authValid;
    private boolean ssoSetting;
    private PlatformActionListener listener;

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return authValid;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean ssoSetting) {
        this.ssoSetting = ssoSetting;
    }

    /**
     * The account argument is ignored in this stub and onComplete gets an empty map, whereas
     * ShareSDK's showUser fetches the user's profile from the platform and passes it in that map.
     */
    public void showUser(String account) {
        String userId = System.getProperty("sharesdk.wechat.user", "");
        if (userId.isEmpty()) {
            if (listener != null)
                listener.onCancel(this, 0);
            return;
        }
        db.put(userId, System.getProperty("sharesdk.wechat.token", ""));
        authValid = true;
        if (listener != null)
            listener.onComplete(this, 0, new HashMap<String, Object>());
    }

    public void share(ShareParams sp) {
        String image = sp.imageData == null ? "none" : sp.imageData.getWidth() + "x" + sp.imageData.getHeight();
        System.out.println("WeChat share: type=" + sp.shareType + " title=" + sp.title + " text=" + sp.text
                + " url=" + sp.url + " imageUrl=" + sp.imageUrl + " image=" + image);
        if (listener != null)
            listener.onComplete(this, 0, new HashMap<String, Object>());
    }

    public static class ShareParams {
        private int shareType;
        private Bitmap imageData;
        private String title;
        private String url;
        private String imageUrl;
        private String text;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
