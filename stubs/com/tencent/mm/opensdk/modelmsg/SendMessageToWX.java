// Stand-in for the WeChat Open SDK's SendMessageToWX (com.tencent.mm.opensdk.modelmsg), which is
// not served here: the share request and its target scene.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
