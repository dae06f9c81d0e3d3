/*
 * Declares the user-profile calls the app makes. Each method takes one generated request message
 * and returns the matching response message. Four calls read users, sellers, a visitor or
 * recommended users, and seven each set one profile field.
 */
package com.zentano.pcuser.api;

import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcUserrec;

/**
 * UserApiImpl implements this by delegating each call to the same helper, so a new operation needs
 * an entry both here and there.
 */
public interface IUserApi {

    PcProfile.GetUsersResponse getUsers(PcProfile.GetUsersRequest request);

    PcProfile.GetSellersResponse getSellers(PcProfile.GetSellersRequest request);

    PcLogin.GetVisitorResponse getVisitor(PcLogin.GetVisitorRequest request);

    PcUserrec.GetRecUsersResponse getRecUsers(PcUserrec.GetRecUsersRequest request);

    PcProfile.SetAvatarResponse setAvatar(PcProfile.SetAvatarRequest request);

    PcProfile.SetNicknameResponse setNickname(PcProfile.SetNicknameRequest request);

    PcProfile.SetSignatureResponse setSignature(PcProfile.SetSignatureRequest request);

    PcProfile.SetGreetingMsgResponse setGreetMsg(PcProfile.SetGreetingMsgRequest request);

    PcProfile.SetAgeResponse setAge(PcProfile.SetAgeRequest request);

    PcProfile.SetVideoResponse setVideo(PcProfile.SetVideoRequest request);

    PcProfile.SetPhotosResponse setPhotos(PcProfile.SetPhotosRequest request);
}
