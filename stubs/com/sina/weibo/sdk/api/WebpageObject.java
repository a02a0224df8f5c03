// Stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk.api), which is not served here.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
