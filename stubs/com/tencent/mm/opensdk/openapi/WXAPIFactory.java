// Stand-in for the WeChat Open SDK's WXAPIFactory (com.tencent.mm.opensdk.openapi), which is not
// served here. WeChat is not installed on this machine: the handle registers the app id and logs
// each request it is given instead of handing it to WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    /**
     * checkSignature is ignored in this stub, unlike the SDK, where it turns on checking of the
     * WeChat client's signature.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", "share request " + req.transaction + " for app " + registeredAppId);
                return registeredAppId != null;
            }
        };
    }
}
