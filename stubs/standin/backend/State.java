package standin.backend;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The backend stand-in's memory: users and sessions, chats, calls, orders, withdraws, unions.
 * Every handler runs under this object's lock (StandIn.answer); {@link #current} and {@link #me}
 * are the state and the signed-in caller of the request being answered.
 */
public class State {
    static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;
    static State current;

    Data data;
    PushServer push;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> visitorsByDevice = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<Long, Chat> chats = new LinkedHashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    final Map<String, Order> orders = new HashMap<>();
    final List<Withdraw> withdraws = new ArrayList<>();
    final Map<Long, Union> unions = new LinkedHashMap<>();
    final List<Message> reports = new ArrayList<>();
    long nextId = 100000, nextMsgId = 1;
    User me;
    PcBase.BaseRequest base;

    static class User {
        long id;
        boolean visitor, seller, verified;
        String token = "", deviceId = "", phone = "", wxOpenId = "", qqOpenId = "", cid = "", realName = "";
        final Set<String> oldTokens = new HashSet<>();
        long expiredTime;
        PcTypes.User.Builder u = PcTypes.User.newBuilder();
        PcTypes.UserDetail.Builder detail = PcTypes.UserDetail.newBuilder();
        PcTypes.UserLabel labels = PcTypes.UserLabel.getDefaultInstance();
        /** serviceId -> price */
        final Map<Integer, PcTypes.PriceItem> prices = new LinkedHashMap<>();
        int busyState;
        long coins, coinsIncome, diamonds, diamondIncome, inviterId, seq, ackSeq, rtcSeconds, usedSeconds;
        final Set<Long> blocked = new HashSet<>();
        final Set<Integer> binds = new HashSet<>();
        final List<PcMsg.Update> updates = new ArrayList<>();
        final List<PcTypes.CoinsLogItem> coinsLogs = new ArrayList<>();
        final List<PcTypes.DiamondsLogItem> diamondLogs = new ArrayList<>();
    }

    static class Chat {
        long id, createdAt, user1, user2;
        final List<PcTypes.Msg> msgs = new ArrayList<>();

        long other(long userId) {
            return user1 == userId ? user2 : user1;
        }
    }

    static class Call {
        String channel;
        long from, to, createdAt, answeredAt, seconds;
        int price;
        boolean answered, closed;
    }

    static class Order {
        String id;
        long userId, money, coins, createdAt;
        int coinsType;
        boolean paid;
    }

    static class Withdraw {
        String id;
        long userId, money, coins, createdAt;
        int coinsType;
    }

    static class Union {
        long id, owner;
        String name;
        /** userId -> state: 0 invited, 1 member */
        final Map<Long, Integer> members = new LinkedHashMap<>();
    }

    /** Called for each request: the caller must hold the token it was given, or gets 1007. */
    void begin(PcBase.BaseRequest base, boolean open) {
        current = this;
        this.base = base;
        me = null;
        User u = users.get(base.getUserId());
        if (u != null && !u.token.isEmpty() && u.token.equals(base.getToken())) {
            me = u;
        } else if (base.getUserId() != 0 && !open) {
            throw new StandIn.Fail(1007, "invalid token");
        }
    }

    /** The signed-in caller; visitors may not do what needs an account (1033). */
    static User me(boolean account) {
        User me = current.me;
        if (me == null) {
            throw new StandIn.Fail(1007, "not signed in");
        }
        if (account && me.visitor) {
            throw new StandIn.Fail(1033, "visitor");
        }
        return me;
    }

    static User user(long id) {
        User u = current.users.get(id);
        if (u == null) {
            throw new StandIn.Fail(500, "no user " + id);
        }
        return u;
    }

    User newUser(boolean visitor) {
        User u = new User();
        u.id = ++nextId;
        u.visitor = visitor;
        u.u.setUserId(u.id).setRegisteredAt(System.currentTimeMillis()).setUserName(String.valueOf(u.id));
        users.put(u.id, u);
        return u;
    }

    /** A new token for the user; a connection on another device is kicked. */
    void signIn(User u) {
        if (!u.token.isEmpty()) {
            u.oldTokens.add(u.token);
        }
        u.token = UUID.randomUUID().toString();
        u.expiredTime = System.currentTimeMillis() + TOKEN_LIFE;
        u.deviceId = base.getDeviceId();
        push.kick(u.id, u.deviceId);
        me = u;
    }

    int tcpLoginCode(PcBase.BaseRequest base) {
        User u = users.get(base.getUserId());
        if (u != null && !u.token.isEmpty() && u.token.equals(base.getToken())) {
            return 0;
        }
        return u != null && u.oldTokens.contains(base.getToken()) ? 1054 : 1007;
    }

    /** Stores the update under the user's next seq and pushes it on the TCP channel. */
    void push(long userId, PcMsg.UpdateType type, Message data) {
        User u = users.get(userId);
        if (u == null) {
            return;
        }
        PcMsg.Update update = PcMsg.Update.newBuilder().setSeq(++u.seq).setType(type)
                .setData(data == null ? ByteString.EMPTY : data.toByteString()).build();
        u.updates.add(update);
        push.sendUpdate(userId, update.toByteArray());
    }

    PcTypes.User user(User u) {
        return u.u.setRole(PcTypes.UserRole.newBuilder().setRole(u.seller ? 1 : 0)).build();
    }

    PcTypes.Seller seller(User u) {
        PcTypes.Seller.Builder s = PcTypes.Seller.newBuilder().setUser(user(u)).setDetail(u.detail)
                .setOnline(push.isOnline(u.id) ? 1 : 0).setBusyState(u.busyState);
        for (PcTypes.ServiceItem item : data.services) {
            PcTypes.PriceItem price = u.prices.get(item.getServiceIdValue());
            if (price != null) {
                s.addServices(PcTypes.UserServiceItem.newBuilder().setService(item).setPrice(price));
            }
        }
        return s.build();
    }

    /** The seller's price per minute of video (service 1), or the configured default. */
    int price(User seller) {
        PcTypes.PriceItem p = seller.prices.get(1);
        return p != null ? p.getPrice() : data.defaultPrice;
    }

    void markOrderPaid(String orderId) {
        synchronized (this) {
            Order o = orders.get(orderId);
            if (o == null || o.paid) {
                return;
            }
            o.paid = true;
            User u = users.get(o.userId);
            boolean diamond = o.coinsType == PcTypes.CoinsType.Diamond_VALUE;
            if (diamond) {
                u.diamonds += o.coins;
                u.diamondLogs.add(PcTypes.DiamondsLogItem.newBuilder().setTypeValue(PcTypes.CoinsLogType.CoinsLogTypeWXRechargeForDiamond_VALUE)
                        .setRechargeChange(o.coins).setMoney(o.money).setOrderId(o.id).setLogTime(logTime(System.currentTimeMillis())).build());
            } else {
                u.coins += o.coins;
                u.coinsLogs.add(PcTypes.CoinsLogItem.newBuilder().setTypeValue(PcTypes.CoinsLogType.CoinsLogTypeWXRecharge_VALUE)
                        .setRechargeChange(o.coins).setMoney(o.money).setOrderId(o.id).setLogTime(logTime(System.currentTimeMillis())).build());
            }
        }
    }

    /** The recharge activity on offer: a user who has not paid an order yet gets the first-recharge offer. */
    PcRecharge.HasRechargeActivityResponse.Builder rechargeActivity() {
        boolean offer = me != null && !me.seller;
        for (Order o : orders.values()) {
            offer = offer && !(o.paid && o.userId == me.id);
        }
        return PcRecharge.HasRechargeActivityResponse.newBuilder().setHasActivity(offer).setIcon(offer ? data.rechargeActivityIcon : "");
    }

    /** Month key yyyyMM of a time in ms. */
    static int monthKey(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(java.util.Calendar.YEAR) * 100 + c.get(java.util.Calendar.MONTH) + 1;
    }

    /** Month key yyyyMM of a log time as {@link #logTime} writes it. */
    static int monthKey(String logTime) {
        return Integer.parseInt(logTime.substring(0, 4)) * 100 + Integer.parseInt(logTime.substring(5, 7));
    }

    /** A log entry's time as the app shows it. */
    static String logTime(long millis) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date(millis));
    }
}
