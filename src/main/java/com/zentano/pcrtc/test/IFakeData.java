/*
 * Fixed sample values for testing: app id, channel, own and peer user ids, coin balance, unit
 * price, peer name and avatar address, and a token, with a use flag set to false.
 */
package com.zentano.pcrtc.test;

public interface IFakeData {
    boolean useFakeData = false;
    String appId = "YOUR_APP_ID";
    String channelName = "test";
    long myUserId = 1000020;
    long toUserId = 1000010;
    long userCoins = 2000;
    long sellerUnitPrice = 1000;
    String toUserName = "才看见了 收到了放空间";
    String toUserAvatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1564035739572" +
            "&di=a1be57d12348d4b781b214bbad557a76&imgtype=0&" +
            "src=http%3A%2F%2Fwww.aiimg.com%2Fuploads%2Flitimg%2F090617%2F0623562PR.jpg";
    String token = "YOUR_TOKEN";
}
