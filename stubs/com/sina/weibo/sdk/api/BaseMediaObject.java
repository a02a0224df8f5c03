// Stand-in for the Weibo SDK's BaseMediaObject (com.sina.weibo.sdk.api), which is not served here.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
    public String actionUrl;
    public String title;
    public String description;
    public byte[] thumbData;
}
