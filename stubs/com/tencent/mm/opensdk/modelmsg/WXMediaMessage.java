// Stand-in for the WeChat Open SDK's WXMediaMessage (com.tencent.mm.opensdk.modelmsg), which is not
// served here: the shared content with its title, description and thumbnail.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
