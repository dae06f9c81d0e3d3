/*
 * Implements IUserApi with one-line methods. Each method passes its request and the class of the
 * response it must return to ApiUtil.requestHttps, and returns whatever that helper gives back
 * unchanged. The methods keep no state and share nothing except that helper, so no call depends on
 * another or on call order. Any error handling, threading or transport detail belongs to ApiUtil,
 * not to this class.
 */
package com.zentano.pcuser.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcUserrec;

/**
 * Adding an operation means declaring it in IUserApi and copying the pattern below with its own
 * request and response types.
 */
public class UserApiImpl implements IUserApi {
    @Override
    public PcProfile.GetUsersResponse getUsers(PcProfile.GetUsersRequest request) {
        // The second argument names the generated response type the helper should produce, and it
        // must match this method's return type.
        return ApiUtil.requestHttps(request, PcProfile.GetUsersResponse.class);
    }

    @Override
    public PcProfile.GetSellersResponse getSellers(PcProfile.GetSellersRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.GetSellersResponse.class);
    }

    @Override
    public PcLogin.GetVisitorResponse getVisitor(PcLogin.GetVisitorRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.GetVisitorResponse.class);
    }

    @Override
    public PcUserrec.GetRecUsersResponse getRecUsers(PcUserrec.GetRecUsersRequest request) {
        return ApiUtil.requestHttps(request, PcUserrec.GetRecUsersResponse.class);
    }

    @Override
    public PcProfile.SetAvatarResponse setAvatar(PcProfile.SetAvatarRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetAvatarResponse.class);
    }

    @Override
    public PcProfile.SetNicknameResponse setNickname(PcProfile.SetNicknameRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetNicknameResponse.class);
    }

    @Override
    public PcProfile.SetSignatureResponse setSignature(PcProfile.SetSignatureRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetSignatureResponse.class);
    }

    @Override
    public PcProfile.SetGreetingMsgResponse setGreetMsg(PcProfile.SetGreetingMsgRequest request) {
        // The method is called setGreetMsg, but the message types it uses are the SetGreetingMsg
        // pair.
        return ApiUtil.requestHttps(request, PcProfile.SetGreetingMsgResponse.class);
    }

    @Override
    public PcProfile.SetAgeResponse setAge(PcProfile.SetAgeRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetAgeResponse.class);
    }

    @Override
    public PcProfile.SetVideoResponse setVideo(PcProfile.SetVideoRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetVideoResponse.class);
    }

    @Override
    public PcProfile.SetPhotosResponse setPhotos(PcProfile.SetPhotosRequest request) {
        return ApiUtil.requestHttps(request, PcProfile.SetPhotosResponse.class);
    }
}
