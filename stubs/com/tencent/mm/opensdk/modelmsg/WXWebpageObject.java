// Stand-in for the WeChat Open SDK's WXWebpageObject (com.tencent.mm.opensdk.modelmsg), which is
// not served here: a shared web page.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
