/*
 * Answers the app's account requests from the shared current State rather than from a real server:
 * sign-ins hand back the user's token, an unknown WeChat or QQ login comes back with base_response
 * set through fail, and other errors are thrown as StandIn.Fail.
 */
package standin.backend;

import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcSms;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcVerify;

import java.util.Random;

import standin.backend.State.User;

import static standin.backend.State.current;
import static standin.backend.State.me;

/** Sessions, sign-in and sign-up (WeChat code, QQ openid, phone), SMS codes, real-name check. */
class Accounts {
    private static final Random random = new Random();

    /** One visitor per device; a new token each time. */
    static PcLogin.GetVisitorResponse.Builder getvisitor(PcLogin.GetVisitorRequest r) {
        State s = current;
        Long id = s.visitorsByDevice.get(s.base.getDeviceId());
        User u = id != null ? s.users.get(id) : s.newUser(true);
        s.visitorsByDevice.put(s.base.getDeviceId(), u.id);
        s.signIn(u);
        return PcLogin.GetVisitorResponse.newBuilder().setUserId(u.id).setToken(u.token).setExpiredTime(u.expiredTime);
    }

    /** The stand-in plays WeChat's code exchange: the code names the WeChat account. */
    static String wxOpenId(String code) {
        return "wx-" + code;
    }

    static PcLogin.SigninByWeiXinResponse.Builder signinbyweixin(PcLogin.SigninByWeiXinRequest r) {
        User u = find(r.getCode().isEmpty() ? null : wxOpenId(r.getCode()), true);
        if (u == null) {
            PcLogin.SigninByWeiXinResponse.Builder b = PcLogin.SigninByWeiXinResponse.newBuilder()
                    .setOpenId(wxOpenId(r.getCode())).setWxToken("wxtoken-" + r.getCode())
                    .setNickname("微信用户" + r.getCode()).setGenderValue(PcTypes.Gender.GenderNone_VALUE);
            return fail(b, 1052, "weixin not registered");
        }
        current.signIn(u);
        return PcLogin.SigninByWeiXinResponse.newBuilder().setUser(current.user(u)).setToken(u.token)
                .setExpiredTime(u.expiredTime).setNickname(u.u.getNickname()).setOpenId(u.wxOpenId);
    }

    static PcLogin.SigninByQQResponse.Builder signinbyqq(PcLogin.SigninByQQRequest r) {
        User u = find(r.getOpenid().isEmpty() ? null : r.getOpenid(), false);
        if (u == null) {
            return fail(PcLogin.SigninByQQResponse.newBuilder().setNickname("QQ用户"), 1022, "qq not registered");
        }
        current.signIn(u);
        return PcLogin.SigninByQQResponse.newBuilder().setUser(current.user(u)).setToken(u.token)
                .setExpiredTime(u.expiredTime).setNickname(u.u.getNickname());
    }

    static PcLogin.SignupByWeiXinResponse.Builder signupbyweixin(PcLogin.SignupByWeiXinRequest r) {
        if (r.getOpenId().isEmpty()) {
            throw new StandIn.Fail(500, "no openid");
        }
        if (find(r.getOpenId(), true) != null) {
            throw new StandIn.Fail(1050, "weixin bound to another user");
        }
        User u = signup(r.getNickname(), r.getGenderValue(), r.getInviterId());
        u.wxOpenId = r.getOpenId();
        u.u.setAvatar(current.data.platformAvatar);
        u.binds.add(2);
        return PcLogin.SignupByWeiXinResponse.newBuilder().setUser(current.user(u)).setToken(u.token).setExpiredTime(u.expiredTime);
    }

    static PcLogin.SignupByQQResponse.Builder signupbyqq(PcLogin.SignupByQQRequest r) {
        if (r.getOpenid().isEmpty()) {
            throw new StandIn.Fail(500, "no openid");
        }
        if (find(r.getOpenid(), false) != null) {
            throw new StandIn.Fail(1025, "qq bound to another user");
        }
        User u = signup(r.getNickname(), r.getGenderValue(), r.getInviterId());
        u.qqOpenId = r.getOpenid();
        u.u.setAvatar(current.data.platformAvatar);
        u.binds.add(1);
        return PcLogin.SignupByQQResponse.newBuilder().setUser(current.user(u)).setToken(u.token).setExpiredTime(u.expiredTime);
    }

    /** Phone sign-in after a verified SMS code; an unknown phone gets a new account. */
    static PcLogin.SigninResponse.Builder signin(PcLogin.SigninRequest r) {
        State s = current;
        if (!("ok".equals(s.smsCodes.get(r.getPhone() + "#verified")))) {
            throw new StandIn.Fail(1000, "phone not verified");
        }
        User u = null;
        for (User x : s.users.values()) {
            if (!x.visitor && r.getPhone().equals(x.phone)) {
                u = x;
            }
        }
        if (u == null) {
            u = signup("", PcTypes.Gender.GenderNone_VALUE, 0);
            u.phone = r.getPhone();
        }
        s.signIn(u);
        return PcLogin.SigninResponse.newBuilder().setUser(s.user(u)).setToken(u.token).setExpiredTime(u.expiredTime);
    }

    /** Ends the caller's session; a session that a later sign-in replaced (a kick) ends too. */
    static PcLogin.LogoutResponse.Builder logout(PcLogin.LogoutRequest r) {
        User u = current.me;
        if (u != null) {
            u.oldTokens.add(u.token);
            u.token = "";
        }
        return PcLogin.LogoutResponse.newBuilder();
    }

    /** The caller's token, its life renewed. */
    static PcLogin.GetTokenResponse.Builder gettoken(PcLogin.GetTokenRequest r) {
        User u = me(false);
        u.expiredTime = System.currentTimeMillis() + State.TOKEN_LIFE;
        return PcLogin.GetTokenResponse.newBuilder().setToken(u.token).setExpiredTime(u.expiredTime);
    }

    static PcSms.SendCodeResponse.Builder sendcode(PcSms.SendCodeRequest r) {
        if (!r.getPhone().matches("1\\d{10}")) {
            throw new StandIn.Fail(1009, "invalid phone");
        }
        // The six-digit code is only stored in smsCodes and no SMS goes out;
        // compareverificationcode checks the request against this stored code.
        current.smsCodes.put(r.getPhone(), String.format("%06d", random.nextInt(1000000)));
        return PcSms.SendCodeResponse.newBuilder();
    }

    /** 1001 when no code was sent, 1000 when it differs. */
    static PcSms.CompareVerificationCodeResponse.Builder compareverificationcode(PcSms.CompareVerificationCodeRequest r) {
        String code = current.smsCodes.get(r.getPhone());
        if (code == null) {
            throw new StandIn.Fail(1001, "code expired");
        }
        if (!code.equals(r.getCode())) {
            throw new StandIn.Fail(1000, "code wrong");
        }
        current.smsCodes.remove(r.getPhone());
        current.smsCodes.put(r.getPhone() + "#verified", "ok");
        if (current.me != null && !current.me.visitor) {
            current.me.phone = r.getPhone();
        }
        return PcSms.CompareVerificationCodeResponse.newBuilder();
    }

    /** Real-name check: an 18-character id number and a name, on a verified phone. */
    static PcVerify.VerifyResponse.Builder verify(PcVerify.VerifyRequest r) {
        User u = me(true);
        if (!"ok".equals(current.smsCodes.get(r.getPhone() + "#verified"))) {
            throw new StandIn.Fail(1000, "phone not verified");
        }
        // Only the form is checked (17 digits, then a digit or X, and a non-blank name); the pair
        // is not matched against any identity record.
        boolean ok = r.getIdNumb().matches("\\d{17}[\\dXx]") && !r.getRealName().trim().isEmpty();
        if (ok) {
            u.verified = true;
            u.realName = r.getRealName();
        }
        return PcVerify.VerifyResponse.newBuilder().setStateValue(ok ? 0 : 2).setMsg(ok ? "认证成功" : "身份信息不正确");
    }

    /** Whether the caller passed the real-name check of /api/verify. */
    static PcVerify.CheckVerifyResponse.Builder checkverify(PcVerify.CheckVerifyRequest r) {
        return PcVerify.CheckVerifyResponse.newBuilder().setVerified(me(false).verified);
    }

    private static User signup(String nickname, int gender, long inviterId) {
        State s = current;
        User u = s.newUser(false);
        u.u.setNickname(nickname).setGenderValue(gender);
        u.inviterId = inviterId;
        s.signIn(u);
        return u;
    }

    private static User find(String openId, boolean wx) {
        for (User u : current.users.values()) {
            if (openId != null && openId.equals(wx ? u.wxOpenId : u.qqOpenId)) {
                return u;
            }
        }
        return null;
    }

    static <B extends com.google.protobuf.Message.Builder> B fail(B b, int code, String message) {
        b.setField(b.getDescriptorForType().findFieldByName("base_response"), com.zentano.pcproto.PcBase.BaseResponse
                .newBuilder().setCodeValue(code).setMessage(message).build());
        return b;
    }
}
