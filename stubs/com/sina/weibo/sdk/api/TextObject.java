// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api), which is not served here.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
