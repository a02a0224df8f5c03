// Stand-in for the WeChat Open SDK's BaseReq (com.tencent.mm.opensdk.modelbase), which is not
// served here: a request handed to IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
