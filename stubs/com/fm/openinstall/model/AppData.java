// Stand-in for OpenInstall's AppData (com.fm.openinstall.model), which no registry serves: the
// channel and the parameters that came with a link.
package com.fm.openinstall.model;

public class AppData {
    private final String mChannel;
    private final String mData;

    public AppData(String channel, String data) {
        mChannel = channel;
        mData = data;
    }

    public String getChannel() {
        return mChannel;
    }

    /** The link's parameters as a JSON object's text, or "" when there are none. */
    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "AppData{channel='" + mChannel + "', data='" + mData + "'}";
    }
}
