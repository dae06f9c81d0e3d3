package standin.backend;

import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcUserrec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.backend.State.User;

import static standin.backend.State.current;
import static standin.backend.State.me;

/** Profiles, sellers, recommendations, online state, services and prices, bindings, configuration. */
class Profiles {
    static final int PAGE = 20;

    static PcProfile.GetUsersResponse.Builder getusers(PcProfile.GetUsersRequest r) {
        PcProfile.GetUsersResponse.Builder b = PcProfile.GetUsersResponse.newBuilder();
        for (long id : r.getIdsList()) {
            User u = current.users.get(id);
            if (u != null) {
                b.addUsers(current.user(u));
            }
        }
        return b;
    }

    static PcProfile.GetSellersResponse.Builder getsellers(PcProfile.GetSellersRequest r) {
        PcProfile.GetSellersResponse.Builder b = PcProfile.GetSellersResponse.newBuilder();
        for (long id : r.getSellerIdsList()) {
            User u = current.users.get(id);
            if (u != null) {
                b.addSellers(current.seller(u));
            }
        }
        return b;
    }

    static PcProfile.GetSellerDetailResponse.Builder getsellerdetail(PcProfile.GetSellerDetailRequest r) {
        User u = me(true);
        return PcProfile.GetSellerDetailResponse.newBuilder().setSellerDetail(PcTypes.SellerDetail.newBuilder()
                .setUser(current.user(u)));
    }

    static PcProfile.IsSellerResponse.Builder isseller(PcProfile.IsSellerRequest r) {
        if (!me(true).seller) {
            throw new StandIn.Fail(500, "not a seller");
        }
        return PcProfile.IsSellerResponse.newBuilder();
    }

    /** Makes the caller a seller and pushes the become-seller update. */
    static PcProfile.ApplyBeSellerResponse.Builder applybeseller(PcProfile.ApplyBeSellerRequest r) {
        User u = me(true);
        u.seller = true;
        current.push(u.id, PcMsg.UpdateType.UpdateTypeBeSeller, null);
        return PcProfile.ApplyBeSellerResponse.newBuilder();
    }

    static PcProfile.SetNicknameResponse.Builder setnickname(PcProfile.SetNicknameRequest r) {
        me(true).u.setNickname(r.getNickname());
        return PcProfile.SetNicknameResponse.newBuilder().setNickname(r.getNickname()).setStateValue(1);
    }

    static PcProfile.SetAvatarResponse.Builder setavatar(PcProfile.SetAvatarRequest r) {
        me(true).u.setAvatar(r.getAvatar());
        return PcProfile.SetAvatarResponse.newBuilder().setStateValue(1);
    }

    static PcProfile.SetSignatureResponse.Builder setsignature(PcProfile.SetSignatureRequest r) {
        me(true).u.setSignature(r.getSignature());
        return PcProfile.SetSignatureResponse.newBuilder().setStateValue(1);
    }

    static PcProfile.SetGreetingMsgResponse.Builder setgreetingmsg(PcProfile.SetGreetingMsgRequest r) {
        me(true).detail.setGreetings(r.getGreetingMsg());
        return PcProfile.SetGreetingMsgResponse.newBuilder().setStateValue(1);
    }

    static PcProfile.SetPhotosResponse.Builder setphotos(PcProfile.SetPhotosRequest r) {
        me(true).detail.clearPhotos().addAllPhotos(r.getPhotosList());
        return PcProfile.SetPhotosResponse.newBuilder().setStateValue(1);
    }

    static PcProfile.SetVideoResponse.Builder setvideo(PcProfile.SetVideoRequest r) {
        me(true).detail.clearVideos().addAllVideos(r.getVideosList());
        return PcProfile.SetVideoResponse.newBuilder().setStateValue(1);
    }

    static PcProfile.SetAgeResponse.Builder setage(PcProfile.SetAgeRequest r) {
        me(true).u.setAge(r.getAge());
        return PcProfile.SetAgeResponse.newBuilder();
    }

    static PcProfile.SetBirthResponse.Builder setbirth(PcProfile.SetBirthRequest r) {
        me(true).u.setBirth(r.getBirth());
        return PcProfile.SetBirthResponse.newBuilder();
    }

    static PcProfile.SetHeightResponse.Builder setheight(PcProfile.SetHeightRequest r) {
        me(true).u.setHeight(r.getHeight());
        return PcProfile.SetHeightResponse.newBuilder();
    }

    static PcProfile.SetWeightResponse.Builder setweight(PcProfile.SetWeightRequest r) {
        me(true).u.setWeight(r.getWeight());
        return PcProfile.SetWeightResponse.newBuilder();
    }

    static PcProfile.SetCityResponse.Builder setcity(PcProfile.SetCityRequest r) {
        me(true).u.setProvince(r.getProvince()).setCity(r.getCity());
        return PcProfile.SetCityResponse.newBuilder();
    }

    static PcProfile.SetLablesResponse.Builder setlables(PcProfile.SetLablesRequest r) {
        me(true).u.setLabel(r.getLabels());
        return PcProfile.SetLablesResponse.newBuilder();
    }

    static PcProfile.SetCIDResponse.Builder setcid(PcProfile.SetCIDRequest r) {
        me(false).cid = r.getClientId();
        return PcProfile.SetCIDResponse.newBuilder();
    }

    static PcOnline.SetBusyStateResponse.Builder setbusystate(PcOnline.SetBusyStateRequest r) {
        me(false).busyState = r.getState();
        return PcOnline.SetBusyStateResponse.newBuilder();
    }

    /** Sellers, a page of 20: hot ones by income earned, new ones by sign-up time. */
    static PcUserrec.GetRecUsersResponse.Builder getrecusers(PcUserrec.GetRecUsersRequest r) {
        List<User> list = new ArrayList<>();
        for (User u : current.users.values()) {
            if (u.seller) {
                list.add(u);
            }
        }
        list.sort(r.getType() == PcUserrec.SellerType.SellerTypeNew
                ? Comparator.comparingLong((User u) -> -u.u.getRegisteredAt())
                : Comparator.comparingLong((User u) -> -u.coinsIncome - u.diamondIncome));
        PcUserrec.GetRecUsersResponse.Builder b = PcUserrec.GetRecUsersResponse.newBuilder();
        for (User u : page(list, r.getPage())) {
            b.addSellers(current.seller(u));
        }
        return b.setHasMore(list.size() > (r.getPage() + 1) * PAGE);
    }

    /** Buyers, a page of 20: rich ones by coins recharged, new ones by sign-up time. */
    static PcUserrec.GetRecommendCustomerResponse.Builder getrecommendcustomer(PcUserrec.GetRecommendCustomerRequest r) {
        List<User> list = new ArrayList<>();
        for (User u : current.users.values()) {
            if (!u.seller && !u.visitor) {
                list.add(u);
            }
        }
        list.sort(r.getType() == PcUserrec.CustomerType.CustomerTypeRich
                ? Comparator.comparingLong((User u) -> -u.coins) : Comparator.comparingLong((User u) -> -u.u.getRegisteredAt()));
        PcUserrec.GetRecommendCustomerResponse.Builder b = PcUserrec.GetRecommendCustomerResponse.newBuilder();
        for (User u : page(list, r.getPage())) {
            b.addCustomers(PcTypes.Customer.newBuilder().setUser(current.user(u)).setOnline(current.push.isOnline(u.id) ? 1 : 0)
                    .setBusyState(u.busyState).setRecharged(!u.coinsLogs.isEmpty()));
        }
        return b.setHasMore(list.size() > (r.getPage() + 1) * PAGE);
    }

    static PcOnline.GetOnlineCountResponse.Builder getonlinecount(PcOnline.GetOnlineCountRequest r) {
        return PcOnline.GetOnlineCountResponse.newBuilder().setCount(current.push.onlineCount());
    }

    /** Online (on the TCP channel) and busy state of each asked user. */
    static PcOnline.CheckOnlineStateResponse.Builder checkonlinestate(PcOnline.CheckOnlineStateRequest r) {
        PcOnline.CheckOnlineStateResponse.Builder b = PcOnline.CheckOnlineStateResponse.newBuilder();
        for (long id : r.getUserIdsList()) {
            User u = current.users.get(id);
            b.putStates(id, PcOnline.OnlineState.newBuilder().setOnline(current.push.isOnline(id) ? 1 : 0)
                    .setBusyState(u == null ? 0 : u.busyState).build());
        }
        return b;
    }

    static PcProfile.GetUserServicesResponse.Builder getuserservices(PcProfile.GetUserServicesRequest r) {
        User u = me(true);
        PcProfile.GetUserServicesResponse.Builder b = PcProfile.GetUserServicesResponse.newBuilder();
        for (PcTypes.ServiceItem item : current.data.services) {
            PcTypes.PriceItem price = u.prices.get(item.getServiceIdValue());
            b.addServices(PcTypes.UserServiceItem.newBuilder().setService(item)
                    .setPrice(price != null ? price : item.getPrices(0)));
        }
        return b;
    }

    /** Only a seller sets prices, and only one the service offers. */
    static PcProfile.SetServicePriceResponse.Builder setserviceprice(PcProfile.SetServicePriceRequest r) {
        User u = me(true);
        if (!u.seller) {
            throw new StandIn.Fail(500, "not a seller");
        }
        for (PcTypes.ServiceItem item : current.data.services) {
            if (item.getServiceIdValue() == r.getServiceId() && item.getPricesList().contains(r.getPrice())) {
                u.prices.put(r.getServiceId(), r.getPrice());
                return PcProfile.SetServicePriceResponse.newBuilder();
            }
        }
        throw new StandIn.Fail(500, "no such price");
    }

    static PcProfile.GetBindAccountsResponse.Builder getbindaccounts(PcProfile.GetBindAccountsRequest r) {
        User u = me(true);
        PcProfile.GetBindAccountsResponse.Builder b = PcProfile.GetBindAccountsResponse.newBuilder();
        for (int p : u.binds) {
            b.addBinds(PcProfile.Bind.newBuilder().setPlatformValue(p).setNickname(u.u.getNickname()));
        }
        return b;
    }

    /** Platform 1 QQ (openid), 2 WeChat (code); 1050/1025 when another user holds the account. */
    static PcProfile.BindAccountResponse.Builder bindaccount(PcProfile.BindAccountRequest r) {
        User u = me(true);
        boolean wx = r.getPlatformValue() == 2;
        String openId = wx ? Accounts.wxOpenId(r.getCode()) : r.getOpenid();
        for (User x : current.users.values()) {
            if (x != u && openId.equals(wx ? x.wxOpenId : x.qqOpenId)) {
                throw new StandIn.Fail(wx ? 1050 : 1025, "bound to another user");
            }
        }
        if (wx) {
            u.wxOpenId = openId;
        } else {
            u.qqOpenId = openId;
        }
        u.binds.add(r.getPlatformValue());
        return PcProfile.BindAccountResponse.newBuilder();
    }

    static PcProfile.UnBindAccountResponse.Builder unbindaccount(PcProfile.UnBindAccountRequest r) {
        User u = me(true);
        u.binds.remove(r.getPlatformValue());
        if (r.getPlatformValue() == 2) {
            u.wxOpenId = "";
        } else {
            u.qqOpenId = "";
        }
        return PcProfile.UnBindAccountResponse.newBuilder();
    }

    static PcProfile.GetAllCitiesResponse.Builder getallcities(PcProfile.GetAllCitiesRequest r) {
        return PcProfile.GetAllCitiesResponse.newBuilder().addAllProvinces(current.data.provinces);
    }

    static PcProfile.GetAllLablesResponse.Builder getalllables(PcProfile.GetAllLablesRequest r) {
        return PcProfile.GetAllLablesResponse.newBuilder().setLables(current.data.labels);
    }

    static PcCfg.GetServiceCfgResponse.Builder getservicecfg(PcCfg.GetServiceCfgRequest r) {
        return PcCfg.GetServiceCfgResponse.newBuilder().addAllServices(current.data.services);
    }

    static PcCfg.GetGiftsResponse.Builder getgifts(PcCfg.GetGiftsRequest r) {
        return PcCfg.GetGiftsResponse.newBuilder().addAllGifts(current.data.gifts);
    }

    static PcCfg.GetStyleResponse.Builder getstyle(PcCfg.GetStyleRequest r) {
        return PcCfg.GetStyleResponse.newBuilder().setStyle(current.data.style);
    }

    /** Seconds of video the seller has been paid for. */
    static PcProfile.GetSellerRtcDurationResponse.Builder getsellerrtcduration(PcProfile.GetSellerRtcDurationRequest r) {
        return PcProfile.GetSellerRtcDurationResponse.newBuilder().setDuration((int) me(true).rtcSeconds);
    }

    static PcProfile.ReportImeiResponse.Builder reportimei(PcProfile.ReportImeiRequest r) {
        current.reports.add(r);
        return PcProfile.ReportImeiResponse.newBuilder();
    }

    static List<User> page(List<User> list, int page) {
        int from = Math.min(list.size(), Math.max(page, 0) * PAGE);
        return list.subList(from, Math.min(list.size(), from + PAGE));
    }
}
