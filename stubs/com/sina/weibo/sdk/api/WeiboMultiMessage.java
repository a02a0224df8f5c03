// Stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api), which is not served here:
// the text and the media of one share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
