// Stand-in for the WeChat Open SDK's IWXAPI (com.tencent.mm.opensdk.openapi), which is not served
// here: the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
