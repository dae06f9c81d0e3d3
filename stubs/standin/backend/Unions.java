package standin.backend;

import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;

import java.util.Map;

import standin.backend.State.Union;
import standin.backend.State.User;

import static standin.backend.State.current;
import static standin.backend.State.me;
import static standin.backend.State.user;

/**
 * Unions of sellers: the owner invites sellers (invite and revoke updates), they confirm or refuse,
 * the owner removes members; income statements add up the members' coins and diamonds income.
 * Unions are opened by an operator, here a test's own call ({@link StandIn#createUnion}).
 */
class Unions {

    /** The unions the caller owns, belongs to or is invited to; role 1 owner, 0 member; state 1 member, 2 invited. */
    static PcProfile.GetUnionInfoResponse.Builder getunioninfo(PcProfile.GetUnionInfoRequest r) {
        User u = me(true);
        PcProfile.GetUnionInfoResponse.Builder b = PcProfile.GetUnionInfoResponse.newBuilder();
        for (Union un : current.unions.values()) {
            Integer state = un.members.get(u.id);
            if (un.owner == u.id || state != null) {
                b.addInfo(PcProfile.UnionInfo.newBuilder().setUnion(union(un)).setRoleValue(un.owner == u.id ? 1 : 0)
                        .setStateValue(un.owner == u.id ? 1 : state));
            }
        }
        return b;
    }

    /** The seller whose id or nickname is the name: free (state 0), in the caller's union (1), invited (2), in another (3). */
    static PcProfile.GetSellerInvitingResponse.Builder getsellerinviting(PcProfile.GetSellerInvitingRequest r) {
        User me = me(true);
        for (User x : current.users.values()) {
            if (x.seller && (String.valueOf(x.id).equals(r.getName()) || x.u.getNickname().equals(r.getName()))) {
                int state = 0;
                for (Union un : current.unions.values()) {
                    Integer s = un.members.get(x.id);
                    state = s == null ? state : un.owner == me.id ? s : s == 1 ? 3 : state;
                }
                return PcProfile.GetSellerInvitingResponse.newBuilder().setSeller(current.seller(x)).setStateValue(state);
            }
        }
        throw new StandIn.Fail(500, "no such seller");
    }

    static PcProfile.SendInvitingResponse.Builder sendinviting(PcProfile.SendInvitingRequest r) {
        Union un = owned(r.getUnionId());
        User x = user(r.getUserId());
        if (!x.seller || un.members.containsKey(x.id)) {
            throw new StandIn.Fail(500, "cannot invite");
        }
        un.members.put(x.id, 2);
        current.push(x.id, PcMsg.UpdateType.UpdateTypeInviteJoinUnion, null);
        return PcProfile.SendInvitingResponse.newBuilder();
    }

    static PcProfile.RecallInvitingResponse.Builder recallinviting(PcProfile.RecallInvitingRequest r) {
        Union un = owned(r.getUnionId());
        if (un.members.remove(r.getUserId(), 2)) {
            current.push(r.getUserId(), PcMsg.UpdateType.UpdateTypeRevokeInviteJoinUnion, null);
        }
        return PcProfile.RecallInvitingResponse.newBuilder();
    }

    static PcProfile.ConfirmInvitingResponse.Builder confirminviting(PcProfile.ConfirmInvitingRequest r) {
        User u = me(true);
        Union un = current.unions.get(r.getUnionId());
        if (un == null || !Integer.valueOf(2).equals(un.members.get(u.id))) {
            throw new StandIn.Fail(500, "not invited");
        }
        un.members.put(u.id, 1);
        return PcProfile.ConfirmInvitingResponse.newBuilder();
    }

    static PcProfile.RefuseInvitingResponse.Builder refuseinviting(PcProfile.RefuseInvitingRequest r) {
        User u = me(true);
        Union un = current.unions.get(r.getUnionId());
        if (un != null) {
            un.members.remove(u.id, 2);
        }
        return PcProfile.RefuseInvitingResponse.newBuilder();
    }

    static PcProfile.DeleteUnionMemberResponse.Builder deleteunionmember(PcProfile.DeleteUnionMemberRequest r) {
        Union un = owned(r.getUnionId());
        if (un.members.remove(r.getUserId()) != null) {
            current.push(r.getUserId(), PcMsg.UpdateType.UpdateTypeDeleteUnionMember, null);
        }
        return PcProfile.DeleteUnionMemberResponse.newBuilder();
    }

    static PcProfile.GetAllUnionSellersResponse.Builder getallunionsellers(PcProfile.GetAllUnionSellersRequest r) {
        Union un = owned(r.getUnionId());
        PcProfile.GetAllUnionSellersResponse.Builder b = PcProfile.GetAllUnionSellersResponse.newBuilder();
        for (Map.Entry<Long, Integer> m : un.members.entrySet()) {
            b.addMember(PcProfile.Member.newBuilder().setSeller(current.seller(user(m.getKey()))).setStateValue(m.getValue()));
        }
        return b;
    }

    static PcProfile.GetUnionTotalIncomeResponse.Builder getuniontotalincome(PcProfile.GetUnionTotalIncomeRequest r) {
        return PcProfile.GetUnionTotalIncomeResponse.newBuilder().setIncome(income(owned(r.getUnionId()), 0, r.getCoinsTypeValue()));
    }

    static PcProfile.GetUnionDiamondTotalIncomeResponse.Builder getuniondiamondtotalincome(PcProfile.GetUnionDiamondTotalIncomeRequest r) {
        return PcProfile.GetUnionDiamondTotalIncomeResponse.newBuilder()
                .setIncome(income(owned(r.getUnionId()), 0, PcTypes.CoinsType.Diamond_VALUE));
    }

    /** This month's income of the union (or of one member), one statement. */
    static PcProfile.GetUnionStatementResponse.Builder getunionstatement(PcProfile.GetUnionStatementRequest r) {
        return PcProfile.GetUnionStatementResponse.newBuilder().addStatements(statement(owned(r.getUnionId()), 0, r.getCoinsTypeValue()));
    }

    static PcProfile.GetUnionDiamondStatementResponse.Builder getuniondiamondstatement(PcProfile.GetUnionDiamondStatementRequest r) {
        return PcProfile.GetUnionDiamondStatementResponse.newBuilder()
                .addStatements(statement(owned(r.getUnionId()), 0, PcTypes.CoinsType.Diamond_VALUE));
    }

    static PcProfile.GetUnionMemberStatementResponse.Builder getunionmemberstatement(PcProfile.GetUnionMemberStatementRequest r) {
        return PcProfile.GetUnionMemberStatementResponse.newBuilder()
                .addStatements(statement(owned(r.getUnionId()), r.getUserId(), r.getCoinsTypeValue()));
    }

    static PcProfile.GetUnionMemberDiamondStatementResponse.Builder getunionmemberdiamondstatement(PcProfile.GetUnionMemberDiamondStatementRequest r) {
        return PcProfile.GetUnionMemberDiamondStatementResponse.newBuilder()
                .addStatements(statement(owned(r.getUnionId()), r.getUserId(), PcTypes.CoinsType.Diamond_VALUE));
    }

    /** The member's income entries of the month. */
    static PcProfile.GetUnionMemberDetailStatementResponse.Builder getunionmemberdetailstatement(PcProfile.GetUnionMemberDetailStatementRequest r) {
        owned(r.getUnionId());
        PcProfile.GetUnionMemberDetailStatementResponse.Builder b = PcProfile.GetUnionMemberDetailStatementResponse.newBuilder();
        for (PcTypes.CoinsLogItem log : user(r.getUserId()).coinsLogs) {
            if (log.getIncomeChange() > 0 && State.monthKey(log.getLogTime()) == r.getMonthKey()) {
                b.addStatements(PcProfile.IncomeDetailStatement.newBuilder().setIncome(log.getIncomeChange())
                        .setLogTime(log.getLogTime()).setTrade(log.getExtra().getTrade()));
            }
        }
        return b;
    }

    static PcProfile.GetUnionMemberDetailDiamondStatementResponse.Builder getunionmemberdetaildiamondstatement(PcProfile.GetUnionMemberDetailDiamondStatementRequest r) {
        owned(r.getUnionId());
        PcProfile.GetUnionMemberDetailDiamondStatementResponse.Builder b = PcProfile.GetUnionMemberDetailDiamondStatementResponse.newBuilder();
        for (PcTypes.DiamondsLogItem log : user(r.getUserId()).diamondLogs) {
            if (log.getIncomeChange() > 0 && State.monthKey(log.getLogTime()) == r.getMonthKey()) {
                b.addStatements(PcProfile.DiamondIncomeDetailStatement.newBuilder().setIncome(log.getIncomeChange())
                        .setLogTime(log.getLogTime()).setGift(log.getExtra().getGift()));
            }
        }
        return b;
    }

    /** Opens a union for a seller (a test's own call, as an operator would). */
    static long createUnion(long ownerId, String name) {
        synchronized (current) {
            Union un = new Union();
            un.id = current.unions.size() + 1;
            un.owner = ownerId;
            un.name = name;
            current.unions.put(un.id, un);
            return un.id;
        }
    }

    private static Union owned(long unionId) {
        User u = me(true);
        Union un = current.unions.get(unionId);
        if (un == null || un.owner != u.id) {
            throw new StandIn.Fail(500, "not the union's owner");
        }
        return un;
    }

    private static PcProfile.Union union(Union un) {
        return PcProfile.Union.newBuilder().setId(un.id).setName(un.name).setUserId(un.owner).build();
    }

    private static PcProfile.IncomeStatement statement(Union un, long userId, int coinsType) {
        return PcProfile.IncomeStatement.newBuilder().setMonthKey(State.monthKey(System.currentTimeMillis()))
                .setIncome(income(un, userId, coinsType)).build();
    }

    /** Income of the members (or of one) of the given kind. */
    private static long income(Union un, long userId, int coinsType) {
        long sum = 0;
        for (Map.Entry<Long, Integer> m : un.members.entrySet()) {
            if (m.getValue() == 1 && (userId == 0 || userId == m.getKey())) {
                User x = user(m.getKey());
                sum += coinsType == PcTypes.CoinsType.Diamond_VALUE ? x.diamondIncome : x.coinsIncome;
            }
        }
        return sum;
    }
}
