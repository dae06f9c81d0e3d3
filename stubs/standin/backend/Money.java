package standin.backend;

import com.google.protobuf.Message;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcOss;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcReport;
import com.zentano.pcproto.PcTracking;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcWithdraw;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import standin.backend.State.Order;
import standin.backend.State.User;
import standin.backend.State.Withdraw;
import standin.oss.ObjectStore;

import static standin.backend.State.current;
import static standin.backend.State.me;

/** Balances and logs, withdraws, recharge orders (unpaid until a test marks them paid), OSS credentials, tracking. */
class Money {
    /** Logs a page; a month cut by a page comes again at the next page's top (the app drops its repeated header). */
    static final int LOGS_PAGE = 20;

    static PcCoins.CheckBalanceResponse.Builder checkbalance(PcCoins.CheckBalanceRequest r) {
        User u = me(false);
        return PcCoins.CheckBalanceResponse.newBuilder().setRecharge(u.coins).setIncome(u.coinsIncome)
                .setDiamondRecharge(u.diamonds).setDiamondIncome(u.diamondIncome);
    }

    /** Coins logs newest first, a page of LOGS_PAGE, grouped by month; a month's income is its whole total. */
    static PcCoins.GetNewCoinsLogsResponse.Builder getnewcoinslogs(PcCoins.GetNewCoinsLogsRequest r) {
        User u = me(false);
        Map<Integer, Long> income = new HashMap<>();
        for (PcTypes.CoinsLogItem log : u.coinsLogs) {
            income.merge(State.monthKey(log.getLogTime()), log.getIncomeChange(), Long::sum);
        }
        PcCoins.GetNewCoinsLogsResponse.Builder b = PcCoins.GetNewCoinsLogsResponse.newBuilder();
        int from = Math.max(r.getPage(), 0) * LOGS_PAGE;
        for (int i = u.coinsLogs.size() - 1 - from; i >= 0 && i > u.coinsLogs.size() - 1 - from - LOGS_PAGE; i--) {
            PcTypes.CoinsLogItem log = u.coinsLogs.get(i);
            int key = State.monthKey(log.getLogTime());
            if (b.getStatementsCount() == 0 || b.getStatements(b.getStatementsCount() - 1).getMonthKey() != key) {
                b.addStatements(PcCoins.IncomeCoinsStatement.newBuilder().setMonthKey(key).setIncome(income.get(key)));
            }
            b.getStatementsBuilder(b.getStatementsCount() - 1).addLogs(log);
        }
        return b.setHasMore(u.coinsLogs.size() > from + LOGS_PAGE);
    }

    static PcCoins.GetDiamondLogsResponse.Builder getdiamondlogs(PcCoins.GetDiamondLogsRequest r) {
        User u = me(false);
        Map<Integer, Long> income = new HashMap<>();
        for (PcTypes.DiamondsLogItem log : u.diamondLogs) {
            income.merge(State.monthKey(log.getLogTime()), log.getIncomeChange(), Long::sum);
        }
        PcCoins.GetDiamondLogsResponse.Builder b = PcCoins.GetDiamondLogsResponse.newBuilder();
        int from = Math.max(r.getPage(), 0) * LOGS_PAGE;
        for (int i = u.diamondLogs.size() - 1 - from; i >= 0 && i > u.diamondLogs.size() - 1 - from - LOGS_PAGE; i--) {
            PcTypes.DiamondsLogItem log = u.diamondLogs.get(i);
            int key = State.monthKey(log.getLogTime());
            if (b.getStatementsCount() == 0 || b.getStatements(b.getStatementsCount() - 1).getMonthKey() != key) {
                b.addStatements(PcCoins.IncomeDiamondsStatement.newBuilder().setMonthKey(key).setIncome(income.get(key)));
            }
            b.getStatementsBuilder(b.getStatementsCount() - 1).addLogs(log);
        }
        return b.setHasMore(u.diamondLogs.size() > from + LOGS_PAGE);
    }

    /** Income can be withdrawn; the rates come from the data file. */
    static PcWithdraw.GetWithdrawInfoResponse.Builder getwithdrawinfo(PcWithdraw.GetWithDrawInfoRequest r) {
        User u = me(true);
        Data d = current.data;
        return PcWithdraw.GetWithdrawInfoResponse.newBuilder().setCoins(u.coinsIncome).setUnlockedCoins(u.coinsIncome)
                .setDiamonds(u.diamondIncome).setUnlockedDiamonds(u.diamondIncome).setPoundage(d.poundage)
                .setWithdraw(d.withdraw).setDiamondPoundage(d.poundage).setDiamondWithdraw(d.withdraw)
                .setDescription("满" + d.minMoney / 100 + "元可提现").setDiamondDescription("满" + d.minMoney / 100 + "元可提现")
                .setAlipayWithdrawParamRecord(PcWithdraw.AlipayWithdrawParamRecord.newBuilder().setRealName(u.realName).setPhone(u.phone));
    }

    /**
     * Withdraws income to Alipay: the coins (hundredths, as the app counts them) must buy the money
     * (cents, before the fee) at the current rates (1055),
     * lie within the limits (1042), not pass the balance, and not pass the daily count (1056).
     */
    static PcWithdraw.WithDrawAliPayMoneyResponse.Builder withdrawalipaymoney(PcWithdraw.WithDrawAliPayMoneyRequest r) {
        User u = me(true);
        Data d = current.data;
        if (r.getPoundage() != d.poundage || r.getWithdraw() != d.withdraw
                || r.getCoins() != (long) Math.ceil(r.getMoney() / d.withdraw)) {
            throw new StandIn.Fail(1055, "rates changed");
        }
        boolean diamond = r.getCoinsTypeValue() == PcTypes.CoinsType.Diamond_VALUE;
        long balance = diamond ? u.diamondIncome : u.coinsIncome;
        if (r.getMoney() < d.minMoney || r.getMoney() > d.maxMoney || r.getCoins() > balance || r.getCoins() <= 0) {
            throw new StandIn.Fail(1042, "amount out of limits");
        }
        if (r.getPayeeAccount().isEmpty() || r.getPayeeRealName().isEmpty()) {
            throw new StandIn.Fail(1034, "payee");
        }
        withdraw(u, r.getCoins(), r.getMoney(), r.getCoinsTypeValue(), diamond);
        return PcWithdraw.WithDrawAliPayMoneyResponse.newBuilder().setMoney(r.getMoney());
    }

    static PcWithdraw.WithDrawWxMoenyResponse.Builder withdrawwxmoeny(PcWithdraw.WithDrawWxMoenyRequest r) {
        User u = me(true);
        Data d = current.data;
        long money = (long) (r.getCoins() * d.withdraw);
        if (r.getCoins() <= 0 || r.getCoins() > u.coinsIncome || money < d.minMoney || money > d.maxMoney) {
            throw new StandIn.Fail(1042, "amount out of limits");
        }
        withdraw(u, r.getCoins(), money, PcTypes.CoinsType.Coin_VALUE, false);
        return PcWithdraw.WithDrawWxMoenyResponse.newBuilder();
    }

    /** A recorded withdraw is done (the payout network can't be had here); an unknown one is not. */
    static PcWithdraw.GetWXWithDrawResultResponse.Builder getwxwithdrawresult(PcWithdraw.GetWXWithDrawResultRequest r) {
        find(r.getPartnerTradeNo());
        return PcWithdraw.GetWXWithDrawResultResponse.newBuilder();
    }

    static PcWithdraw.GetWithdrawBountyInfoResponse.Builder getwithdrawbountyinfo(PcWithdraw.GetWithdrawBountyInfoRequest r) {
        User u = me(true);
        return PcWithdraw.GetWithdrawBountyInfoResponse.newBuilder().setMoney(bounty(u)).setMinMoney(current.data.minMoney)
                .setMaxMoney(current.data.maxMoney).setLimit("每日限提" + current.data.perDay + "次");
    }

    static PcWithdraw.WithdrawAliPayBountyResponse.Builder withdrawalipaybounty(PcWithdraw.WithdrawAliPayBountyRequest r) {
        User u = me(true);
        if (r.getMoney() < current.data.minMoney || r.getMoney() > Math.min(bounty(u), current.data.maxMoney)) {
            throw new StandIn.Fail(1042, "amount out of limits");
        }
        Withdraw w = withdraw(u, 0, r.getMoney(), -1, false);
        return PcWithdraw.WithdrawAliPayBountyResponse.newBuilder().setMoney(r.getMoney()).setOrderId(w.id);
    }

    static PcWithdraw.GetAliPayWithdrawBountyResultResponse.Builder getalipaywithdrawbountyresult(PcWithdraw.GetAliPayWithdrawBountyResultRequest r) {
        find(r.getOrderId());
        return PcWithdraw.GetAliPayWithdrawBountyResultResponse.newBuilder();
    }

    static PcRecharge.NewRechargeWXOrderResponse.Builder newrechargewxorder(PcRecharge.NewRechargeWXOrderRequest r) {
        Order o = order(r.getMoney(), r.getCoins() + r.getAdd(), r.getCoinsTypeValue(), r.getClientOrderId());
        // what WeChat Pay's SDK needs, signed as the merchant would; the prepay id names the order
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String time = String.valueOf(o.createdAt / 1000);
        // WeChat Pay's own prepay id is issued by its unified-order call, but here the order's own
        // id fills that field and no request is sent to WeChat Pay.
        return PcRecharge.NewRechargeWXOrderResponse.newBuilder().setOrderId(o.id).setAppId(current.data.wxAppId)
                .setPartnerId(current.data.wxPartnerId).setPrepayId(o.id).setPackage("Sign=WXPay").setNoncestr(nonce)
                .setTimestamp(time).setSign(sign("appid=" + current.data.wxAppId + "&noncestr=" + nonce + "&package=Sign=WXPay"
                        + "&partnerid=" + current.data.wxPartnerId + "&prepayid=" + o.id + "&timestamp=" + time));
    }

    /** MD5 of the parameters and the merchant key, upper-case hex. */
    static String sign(String params) {
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5")
                    .digest((params + "&key=" + current.data.payKey).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return String.format("%032X", new java.math.BigInteger(1, md5));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static PcRecharge.NewRechargeAliOrderResponse.Builder newrechargealiorder(PcRecharge.NewRechargeAliOrderRequest r) {
        Order o = order(r.getMoney(), r.getCoins() + r.getAdd(), r.getCoinsTypeValue(), r.getClientOrderId());
        // Alipay's app payment string carries app_id, method, biz_content and sign_type, and is
        // signed with RSA or RSA2 using the merchant's private key. This string carries only the
        // trade number and the amount, given in yuan from cents (a 600-cent order gives
        // total_amount=6.0), with the MD5 merchant-key digest from sign.
        String params = "out_trade_no=" + o.id + "&total_amount=" + o.money / 100.0;
        return PcRecharge.NewRechargeAliOrderResponse.newBuilder().setOrderId(o.id)
                .setRequestString(params + "&sign=" + sign(params));
    }

    /** State 1 paid, 0 not yet. */
    static PcRecharge.GetRechargeWXOrderResultResponse.Builder getrechargewxorderresult(PcRecharge.GetRechargeWXOrderResultRequest r) {
        Order o = order(r.getOrderId());
        return PcRecharge.GetRechargeWXOrderResultResponse.newBuilder().setStateValue(o.paid ? 1 : 0).setMoney(o.money).setCoins(o.coins);
    }

    static PcRecharge.GetRechargeAliOrderResultResponse.Builder getrechargealiorderresult(PcRecharge.GetRechargeAliOrderResultRequest r) {
        Order o = order(r.getOrderId());
        return PcRecharge.GetRechargeAliOrderResultResponse.newBuilder().setStateValue(o.paid ? 1 : 0).setMoney(o.money).setCoins(o.coins);
    }

    static PcRecharge.GetRechargeCoinsConfigsResponse.Builder getrechargecoinsconfigs(PcRecharge.GetRechargeCoinsConfigsRequest r) {
        boolean diamond = r.getCoinsTypeValue() == PcTypes.CoinsType.Diamond_VALUE;
        return PcRecharge.GetRechargeCoinsConfigsResponse.newBuilder()
                .addAllConfigs(diamond ? current.data.diamondsConfigs : current.data.coinsConfigs);
    }

    static PcRecharge.HasRechargeActivityResponse.Builder hasrechargeactivity(PcRecharge.HasRechargeActivityRequest r) {
        return current.rechargeActivity();
    }

    static PcCfg.GetRechargeFirstChoiceConfigResponse.Builder getrechargefirstchoiceconfig(PcCfg.GetRechargeFirstChoiceConfigRequest r) {
        return PcCfg.GetRechargeFirstChoiceConfigResponse.newBuilder();
    }

    static PcCfg.GetIgnoreUpdateDurationResponse.Builder getignoreupdateduration(PcCfg.GetIgnoreUpdateDurationRequest r) {
        return PcCfg.GetIgnoreUpdateDurationResponse.newBuilder().setDuration(24L * 3600);
    }

    /** Credentials for the object store stand-in, an hour long. */
    static PcOss.GetSecurityTokenResponse.Builder getsecuritytoken(PcOss.GetSecurityTokenRequest r) {
        me(false);
        String id = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String token = UUID.randomUUID().toString();
        ObjectStore.allow(id, token);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return PcOss.GetSecurityTokenResponse.newBuilder().setAccessKeyId(id).setAccessKeySecret(UUID.randomUUID().toString())
                .setSecurityToken(token).setExpiration(f.format(new Date(System.currentTimeMillis() + 3600 * 1000)));
    }

    static PcReport.ReportResponse.Builder report(PcReport.ReportRequest r) {
        return record(r, PcReport.ReportResponse.newBuilder());
    }

    static PcTracking.ReportPhoneModelResponse.Builder reportphonemodel(PcTracking.ReportPhoneModelRequest r) {
        return record(r, PcTracking.ReportPhoneModelResponse.newBuilder());
    }

    static PcTracking.ReportUsedTimeResponse.Builder reportusedtime(PcTracking.ReportUsedTimeRequest r) {
        me(false).usedSeconds += r.getSeconds();
        return record(r, PcTracking.ReportUsedTimeResponse.newBuilder());
    }

    /** Invited people and their bounty: a tenth of what each invited user recharged or earned. */
    static PcCoins.GetInvitedCustomerLogsResponse.Builder getinvitedcustomerlogs(PcCoins.GetInvitedCustomerLogsRequest r) {
        User u = me(true);
        PcCoins.GetInvitedCustomerLogsResponse.Builder b = PcCoins.GetInvitedCustomerLogsResponse.newBuilder();
        for (User x : invited(u, false)) {
            b.addItems(PcTypes.BountyLogItem.newBuilder().setUser(current.user(x)).setMoney(recharged(x) / 10));
        }
        return b.setInviteNum(b.getItemsCount()).setTotalMoney(bounty(u));
    }

    static PcCoins.GetInvitedAnchorLogsResponse.Builder getinvitedanchorlogs(PcCoins.GetInvitedAnchorLogsRequest r) {
        User u = me(true);
        PcCoins.GetInvitedAnchorLogsResponse.Builder b = PcCoins.GetInvitedAnchorLogsResponse.newBuilder();
        for (User x : invited(u, true)) {
            b.addItems(PcTypes.BountyLogItem.newBuilder().setUser(current.user(x)).setMoney(x.coinsIncome / 10));
        }
        return b.setInviteNum(b.getItemsCount()).setTotalMoney(bounty(u));
    }

    /** Bounty withdraws, one statement a month. */
    static PcCoins.GetBountyLogsResponse.Builder getbountylogs(PcCoins.GetBountyLogsRequest r) {
        User u = me(true);
        PcCoins.GetBountyLogsResponse.Builder b = PcCoins.GetBountyLogsResponse.newBuilder();
        long total = 0;
        for (Withdraw w : current.withdraws) {
            if (w.userId == u.id && w.coinsType < 0) {
                int key = State.monthKey(w.createdAt);
                if (b.getStatementsCount() == 0 || b.getStatements(0).getMonthKey() != key) {
                    b.addStatements(0, PcCoins.BountyStatement.newBuilder().setMonthKey(key));
                }
                b.getStatementsBuilder(0).addLogs(0, PcTypes.BountyLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypeWithdrawToAli).setMoney(w.money)
                        .setLogTime(State.logTime(w.createdAt)));
                total += w.money;
            }
        }
        return b.setTotalMoney(total);
    }

    static PcCfg.GetShareDetailResponse.Builder getsharedetail(PcCfg.GetShareDetailRequest r) {
        User u = me(true);
        return PcCfg.GetShareDetailResponse.newBuilder().setHasVerified(u.verified)
                .setInviteNum(invited(u, false).size() + invited(u, true).size());
    }

    static PcCfg.GetUserShareBillResponse.Builder getusersharebill(PcCfg.GetUserShareBillRequest r) {
        User u = me(true);
        PcCfg.GetUserShareBillResponse.Builder b = PcCfg.GetUserShareBillResponse.newBuilder();
        for (String bill : current.data.shareBills) {
            b.addShareInfos(PcTypes.ShareInfo.newBuilder().setBill(bill).setUrl(String.format(Locale.ROOT, current.data.inviteLink, u.id)));
        }
        return b;
    }

    /** Bounty earned by the user's invitations, less what was withdrawn. */
    static long bounty(User u) {
        long money = 0;
        for (User x : invited(u, false)) {
            money += recharged(x) / 10;
        }
        for (User x : invited(u, true)) {
            money += x.coinsIncome / 10;
        }
        for (Withdraw w : current.withdraws) {
            if (w.userId == u.id && w.coinsType < 0) {
                money -= w.money;
            }
        }
        return money;
    }

    static List<User> invited(User u, boolean sellers) {
        List<User> list = new ArrayList<>();
        for (User x : current.users.values()) {
            if (x.inviterId == u.id && x.seller == sellers) {
                list.add(x);
            }
        }
        return list;
    }

    static long recharged(User u) {
        long money = 0;
        for (Order o : current.orders.values()) {
            if (o.userId == u.id && o.paid) {
                money += o.money;
            }
        }
        return money;
    }

    private static Withdraw withdraw(User u, long coins, long money, int coinsType, boolean diamond) {
        int today = 0;
        for (Withdraw w : current.withdraws) {
            if (w.userId == u.id && System.currentTimeMillis() - w.createdAt < 24L * 3600 * 1000) {
                today++;
            }
        }
        if (today >= current.data.perDay) {
            throw new StandIn.Fail(1056, "no withdraws left today");
        }
        Withdraw w = new Withdraw();
        w.id = String.valueOf(current.withdraws.size() + 1);
        w.userId = u.id;
        w.coins = coins;
        w.money = money;
        w.coinsType = coinsType;
        w.createdAt = System.currentTimeMillis();
        current.withdraws.add(w);
        if (diamond) {
            u.diamondIncome -= coins;
            u.diamondLogs.add(PcTypes.DiamondsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypeWithdrawToAliByDiamond)
                    .setIncomeChange(-coins).setMoney(money).setOrderId(w.id).setLogTime(State.logTime(w.createdAt)).build());
        } else if (coins > 0) {
            u.coinsIncome -= coins;
            u.coinsLogs.add(PcTypes.CoinsLogItem.newBuilder().setType(PcTypes.CoinsLogType.CoinsLogTypeWithdrawToAli)
                    .setIncomeChange(-coins).setMoney(money).setOrderId(w.id).setLogTime(State.logTime(w.createdAt)).build());
        }
        return w;
    }

    private static Withdraw find(String id) {
        User u = me(true);
        for (Withdraw w : current.withdraws) {
            if (w.id.equals(id) && w.userId == u.id) {
                return w;
            }
        }
        throw new StandIn.Fail(1042, "no such withdraw");
    }

    private static Order order(long money, long coins, int coinsType, String clientOrderId) {
        User u = me(true);
        if (money <= 0 || coins <= 0) {
            throw new StandIn.Fail(500, "bad order");
        }
        Order o = new Order();
        o.id = "R" + (current.orders.size() + 1) + "-" + clientOrderId;
        o.userId = u.id;
        o.money = money;
        o.coins = coins;
        o.coinsType = coinsType;
        o.createdAt = System.currentTimeMillis();
        current.orders.put(o.id, o);
        return o;
    }

    private static Order order(String id) {
        Order o = current.orders.get(id);
        if (o == null || o.userId != me(true).id) {
            throw new StandIn.Fail(500, "no such order");
        }
        return o;
    }

    private static <B extends Message.Builder> B record(Message r, B b) {
        current.reports.add(r);
        return b;
    }
}
