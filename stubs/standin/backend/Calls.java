package standin.backend;

import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;

import java.util.UUID;

import standin.backend.State.Call;
import standin.backend.State.User;

import static standin.backend.State.current;
import static standin.backend.State.me;
import static standin.backend.State.user;

/** One-to-one video calls (channels, tokens, charging by the minute) and gifts. */
class Calls {

    static PcRtc.GetPriceAndBalanceResponse.Builder getpriceandbalance(PcRtc.GetPriceAndBalanceRequest r) {
        User u = me(false);
        User to = user(r.getToUid());
        User seller = to.seller ? to : u;
        User buyer = seller == u ? to : u;
        return PcRtc.GetPriceAndBalanceResponse.newBuilder().setPrice(PcTypes.PriceItem.newBuilder()
                .setPrice(current.price(seller)).setUnit(1)).setBuyerBalance(buyer.coins);
    }

    /** Opens a channel to the callee and pushes the new-dial update; 1059 when the callee is in a call. */
    static PcRtc.CreateRtcChannelResponse.Builder creatertcchannel(PcRtc.CreateRtcChannelRequest r) {
        User u = me(true);
        User to = user(r.getToUid());
        for (Call c : current.calls.values()) {
            if (!c.closed && (c.from == to.id || c.to == to.id)) {
                throw new StandIn.Fail(1059, "busy");
            }
        }
        Call c = new Call();
        c.channel = "ch" + u.id + "x" + to.id + "x" + (current.calls.size() + 1);
        c.from = u.id;
        c.to = to.id;
        c.createdAt = System.currentTimeMillis();
        User seller = to.seller ? to : u;
        c.price = current.price(seller);
        current.calls.put(c.channel, c);
        pushDial(c, to.id);
        return PcRtc.CreateRtcChannelResponse.newBuilder().setChannelName(c.channel).setToken(rtcToken(c, u));
    }

    static PcRtc.ReNoticeUpdateNewDialResponse.Builder renoticeupdatenewdial(PcRtc.ReNoticeUpdateNewDialRequest r) {
        Call c = call(r.getChannelName());
        pushDial(c, c.to);
        return PcRtc.ReNoticeUpdateNewDialResponse.newBuilder();
    }

    static PcRtc.AnswerRtcChannelResponse.Builder answerrtcchannel(PcRtc.AnswerRtcChannelRequest r) {
        User u = me(true);
        Call c = call(r.getChannelName());
        if (c.to != u.id || c.closed) {
            throw new StandIn.Fail(1060, "call is over");
        }
        c.answered = true;
        c.answeredAt = System.currentTimeMillis();
        return PcRtc.AnswerRtcChannelResponse.newBuilder();
    }

    /** The caller cancels, or the callee refuses: the other side gets cancel-dial. */
    static PcRtc.CancelRtcChannelResponse.Builder cancelrtcchannel(PcRtc.CancelRtcChannelRequest r) {
        User u = me(false);
        Call c = call(r.getChannelName());
        c.closed = true;
        long other = c.from == u.id ? c.to : c.from;
        current.push(other, PcMsg.UpdateType.UpdateTypeCancelDial,
                PcMsg.UpdateCancelDial.newBuilder().setChannelName(c.channel).setFromId(u.id).build());
        return PcRtc.CancelRtcChannelResponse.newBuilder();
    }

    static PcRtc.CloseRtcChannelResponse.Builder closertcchannel(PcRtc.CloseRtcChannelRequest r) {
        User u = me(false);
        Call c = call(r.getChannelName());
        charge(c, r.getDuration());
        c.closed = true;
        long other = c.from == u.id ? c.to : c.from;
        current.push(other, PcMsg.UpdateType.UpdateTypeCloseChannel,
                PcMsg.UpdateCloseChannel.newBuilder().setChannelName(c.channel).build());
        return PcRtc.CloseRtcChannelResponse.newBuilder();
    }

    static PcRtc.GetRtcTokenResponse.Builder getrtctoken(PcRtc.GetRtcTokenRequest r) {
        User u = me(false);
        Call c = call(r.getChannelName());
        return PcRtc.GetRtcTokenResponse.newBuilder().setToken(rtcToken(c, u))
                .setCreatedAt(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(c.createdAt)))
                .setStateValue(c.closed ? 2 : c.answered ? 1 : 0);
    }

    static PcRtc.ReportVideoDurationResponse.Builder reportvideoduration(PcRtc.ReportVideoDurationRequest r) {
        me(false);
        charge(call(r.getChannelName()), r.getDuration());
        return PcRtc.ReportVideoDurationResponse.newBuilder();
    }

    /** Passes the call state to the other side as a video-call-state update. */
    static PcMsg.NoticeVideoCallStateResponse.Builder noticevideocallstate(PcMsg.NoticeVideoCallStateRequest r) {
        me(false);
        current.push(user(r.getToId()).id, PcMsg.UpdateType.UpdateTypeVideoCallState, PcMsg.UpdateVideoCallState.newBuilder()
                .setState(r.getState()).setRecharge((int) r.getRecharge()).setCoinsType(r.getCoinsType()).build());
        return PcMsg.NoticeVideoCallStateResponse.newBuilder();
    }

    static PcMsg.ReceiptVideoCallStateResponse.Builder receiptvideocallstate(PcMsg.ReceiptVideoCallStateRequest r) {
        me(false);
        call(r.getChannelName());
        return PcMsg.ReceiptVideoCallStateResponse.newBuilder();
    }

    /** A buyer may try one free virtual call before the first recharge. */
    static PcCfg.CanDialVirtualResponse.Builder candialvirtual(PcCfg.CanDialVirtualRequest r) {
        User u = me(false);
        return PcCfg.CanDialVirtualResponse.newBuilder().setCanDialVirtual(!u.seller && !u.visitor && u.coinsLogs.isEmpty())
                .setDuration(15);
    }

    /** Moves the gift's diamonds from the caller to the receiver and pushes the receive-gift update. */
    static PcCoins.TradeDiamondsResponse.Builder tradediamonds(PcCoins.TradeDiamondsRequest r) {
        User u = me(true);
        User to = user(r.getToUserId());
        PcTypes.Gift gift = null;
        for (PcTypes.Gift g : current.data.gifts) {
            if (g.getId() == r.getGiftId()) {
                gift = g;
            }
        }
        int number = Math.max(r.getNumber(), 1);
        if (gift == null || (long) gift.getDiamonds() * number != r.getDiamonds()) {
            throw new StandIn.Fail(500, "no such gift");
        }
        if (u.diamonds < r.getDiamonds()) {
            throw new StandIn.Fail(500, "not enough diamonds");
        }
        long now = System.currentTimeMillis();
        u.diamonds -= r.getDiamonds();
        to.diamondIncome += r.getDiamonds();
        PcTypes.DiamondsLogExtra extra = PcTypes.DiamondsLogExtra.newBuilder().setGift(gift).build();
        String id = "G" + u.id + "-" + (u.diamondLogs.size() + 1);
        u.diamondLogs.add(PcTypes.DiamondsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypePayByDiamond).setOrderId(id)
                .setRechargeChange(-r.getDiamonds()).setExtra(extra.toBuilder().setUser(current.user(to))).setLogTime(State.logTime(now)).build());
        to.diamondLogs.add(PcTypes.DiamondsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypeIncomeByDiamond).setOrderId(id)
                .setIncomeChange(r.getDiamonds()).setExtra(extra.toBuilder().setUser(current.user(u))).setLogTime(State.logTime(now)).build());
        current.push(to.id, PcMsg.UpdateType.UpdateTypeReceiveGift, PcMsg.UpdateReceiveGift.newBuilder().setGift(gift).build());
        return PcCoins.TradeDiamondsResponse.newBuilder();
    }

    /** Charges the buyer for each started minute not yet charged, at the call's price, and credits the seller. */
    static void charge(Call c, long seconds) {
        if (!c.answered || seconds <= c.seconds) {
            return;
        }
        User a = user(c.from), b = user(c.to);
        User seller = b.seller ? b : a, buyer = seller == b ? a : b;
        long before = (c.seconds + 59) / 60, after = (seconds + 59) / 60;
        long cost = Math.min((after - before) * c.price, buyer.coins);
        seller.rtcSeconds += seconds - c.seconds;
        c.seconds = seconds;
        if (cost <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        buyer.coins -= cost;
        seller.coinsIncome += cost;
        PcTypes.ServiceTrade trade = PcTypes.ServiceTrade.newBuilder().setPrice(c.price).setUnit(1).setDuration((int) seconds).build();
        String id = "C" + c.channel + "-" + after;
        buyer.coinsLogs.add(PcTypes.CoinsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypePay).setRechargeChange(-cost).setOrderId(id)
                .setExtra(PcTypes.CoinsLogExtra.newBuilder().setUser(current.user(seller)).setTrade(trade)).setLogTime(State.logTime(now)).build());
        seller.coinsLogs.add(PcTypes.CoinsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypeIncome).setIncomeChange(cost).setOrderId(id)
                .setExtra(PcTypes.CoinsLogExtra.newBuilder().setUser(current.user(buyer)).setTrade(trade)).setLogTime(State.logTime(now)).build());
    }

    private static void pushDial(Call c, long to) {
        current.push(to, PcMsg.UpdateType.UpdateTypeNewDial, PcMsg.UpdateNewDial.newBuilder().setChannelName(c.channel)
                .setFromId(c.from).setPrice(PcTypes.PriceItem.newBuilder().setPrice(c.price).setUnit(1))
                .setBuyerBalance(user(user(c.to).seller ? c.from : c.to).coins).build());
    }

    private static Call call(String channel) {
        Call c = current.calls.get(channel);
        if (c == null) {
            throw new StandIn.Fail(500, "no such channel");
        }
        return c;
    }

    /** A token for the member of the channel (the RTC network itself can't be had here). */
    private static String rtcToken(Call c, User u) {
        if (u.id != c.from && u.id != c.to) {
            throw new StandIn.Fail(500, "not in this call");
        }
        return UUID.nameUUIDFromBytes((c.channel + "/" + u.id).getBytes()).toString();
    }
}
