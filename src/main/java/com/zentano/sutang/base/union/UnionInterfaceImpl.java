/*
 * Wraps each union server call in an RxJava Observable so callers can subscribe instead of calling
 * the network layer directly. Each method returns an Observable built with Observable.create whose
 * subscribe body does the same steps: check the network, build a protobuf request stamped with
 * ApiUtil.getBaseRequest(), call the synchronous unionApi, pass the reply through
 * RxResponseHelper.checkResponse and then checkBaseResponse, and only then emit one value and
 * complete. The income and statement methods choose between a coin request (coinsType 0) and a
 * separate diamond request type (coinsType 1), and the statement methods reshape each paged reply
 * into a map with "data" and "hasMore" keys. getUnionInfo is the only method that touches shared
 * state, updating or clearing the UnionManager singleton cache before it emits.
 */
package com.zentano.sutang.base.union;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcProfile.ConfirmInvitingRequest;
import com.zentano.pcproto.PcProfile.ConfirmInvitingResponse;
import com.zentano.pcproto.PcProfile.DeleteUnionMemberRequest;
import com.zentano.pcproto.PcProfile.DeleteUnionMemberResponse;
import com.zentano.pcproto.PcProfile.DiamondIncomeDetailStatement;
import com.zentano.pcproto.PcProfile.GetAllUnionSellersRequest;
import com.zentano.pcproto.PcProfile.GetAllUnionSellersResponse;
import com.zentano.pcproto.PcProfile.GetSellerInvitingRequest;
import com.zentano.pcproto.PcProfile.GetSellerInvitingResponse;
import com.zentano.pcproto.PcProfile.GetUnionDiamondStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionDiamondStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionInfoRequest;
import com.zentano.pcproto.PcProfile.GetUnionInfoResponse;
import com.zentano.pcproto.PcProfile.GetUnionMemberDetailDiamondStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionMemberDetailDiamondStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionMemberDetailStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionMemberDetailStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionMemberDiamondStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionMemberDiamondStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionMemberStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionMemberStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionStatementRequest;
import com.zentano.pcproto.PcProfile.GetUnionStatementResponse;
import com.zentano.pcproto.PcProfile.GetUnionTotalIncomeRequest;
import com.zentano.pcproto.PcProfile.GetUnionTotalIncomeResponse;
import com.zentano.pcproto.PcProfile.IncomeDetailStatement;
import com.zentano.pcproto.PcProfile.IncomeStatement;
import com.zentano.pcproto.PcProfile.RecallInvitingRequest;
import com.zentano.pcproto.PcProfile.RecallInvitingResponse;
import com.zentano.pcproto.PcProfile.RefuseInvitingRequest;
import com.zentano.pcproto.PcProfile.RefuseInvitingResponse;
import com.zentano.pcproto.PcProfile.SendInvitingRequest;
import com.zentano.pcproto.PcProfile.SendInvitingResponse;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.union.UnionManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apart from the cache written by getUnionInfo through UnionManager, the only state an instance
 * holds is the unionApi field. No method keeps results between calls.
 */
public class UnionInterfaceImpl implements IUnionInterface {

    /**
     * Each instance creates its own UnionApiImpl. Its methods return the reply object directly
     * rather than through a callback. No scheduler is set anywhere in this class, so the request
     * runs on whatever thread the caller subscribes on.
     */
    private IUnionApi unionApi = new UnionApiImpl();


    /**
     * Loads the current user's union membership. Observable.create delays the request until
     * subscription, so each new subscription sends a fresh request and runs the cache update
     * again.
     */
    @Override
    public Observable<UnionEntity> getUnionInfo() {
        return Observable.create(new ObservableOnSubscribe<UnionEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UnionEntity> emitter) throws Exception {
                // The network check comes first so that no request is built while offline. When it
                // returns false the body returns at once, and this code calls neither onNext nor
                // onComplete.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                GetUnionInfoRequest.Builder requestBuilder = GetUnionInfoRequest.newBuilder();
                // Every request in this class gets the shared base request before build(). The
                // request for this call carries nothing else.
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                GetUnionInfoRequest request = requestBuilder.build();
                GetUnionInfoResponse response = unionApi.getUnionInfo(request);
                // Validation has two stages: checkResponse looks at the reply object as a whole,
                // and checkBaseResponse looks at its embedded base response. The payload is read
                // only if both return true; on a false result the body returns without emitting.
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // The membership list is converted in full, but only its first entry is used
                // below.
                List<UnionEntity> unionEntityList = UnionEntity.createFromUnionMemberInfoList(response.getInfoList());
                UnionEntity unionEntity;
                // An empty list means the user belongs to no union. The cache is cleared and a
                // newly constructed UnionEntity is emitted, so subscribers get a value rather than
                // an error in this case.
                if (unionEntityList.size() == 0) {
                    //说明当前成员不属于任何公会
                    //这里要清空缓存
                    UnionManager.getInstance().clear();
                    unionEntity = new UnionEntity();
                } else {
                    // With a list of, say, two entries, only index 0 is emitted and cached. The
                    // second entry is dropped.
                    unionEntity = unionEntityList.get(0);
                    //缓存起来
                    UnionManager.getInstance().setUnionEntity(unionEntity);
                }
                // The cache is already cleared or updated at this point. A subscriber that reads
                // UnionManager inside onNext therefore sees the value from this reply.
                emitter.onNext(unionEntity);
                emitter.onComplete();
            }
        });
    }

    /**
     * Looks up a seller by name and returns the seller's profile together with the invitation
     * state the server reports for them.
     */
    @Override
    public Observable<UnionMemberEntity> lookupSellerByUsername(final String username) {
        return Observable.create(new ObservableOnSubscribe<UnionMemberEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UnionMemberEntity> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                GetSellerInvitingRequest.Builder requestBuilder = GetSellerInvitingRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                // The username goes into the request exactly as given. This code neither trims nor
                // checks it.
                requestBuilder.setName(username);
                GetSellerInvitingRequest request = requestBuilder.build();
                GetSellerInvitingResponse response = unionApi.getSellerInviting(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // The member entity is built by hand here, unlike getAllUnionSeller, which uses
                // UnionMemberEntity.createFromMemberList.
                UnionMemberEntity unionMemberEntity = new UnionMemberEntity();
                unionMemberEntity.userEntity = UserEntity.createFromSeller(false, response.getSeller());
                // getStateValue copies the raw number of the protobuf enum, so a state value this
                // client has no constant for still reaches the caller as an int.
                unionMemberEntity.state = response.getStateValue();
                emitter.onNext(unionMemberEntity);
                emitter.onComplete();
            }
        });
    }

    /**
     * Fetches every member of the given union and emits them as one list, in a single emission
     * followed by completion.
     */
    @Override
    public Observable<List<UnionMemberEntity>> getAllUnionSeller(final long unionId) {
        return Observable.create(new ObservableOnSubscribe<List<UnionMemberEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<UnionMemberEntity>> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                GetAllUnionSellersRequest.Builder requestBuilder = GetAllUnionSellersRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                requestBuilder.setUnionId(unionId);
                GetAllUnionSellersRequest request = requestBuilder.build();
                GetAllUnionSellersResponse response = unionApi.getAllUnionSeller(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // createFromMemberList receives the protobuf member list as is, so the order of
                // the emitted list follows the order it produces.
                emitter.onNext(UnionMemberEntity.createFromMemberList(response.getMemberList()));
                emitter.onComplete();
            }
        });
    }

    /**
     * Sends an invitation from the union to the given user. The emitted Boolean is always true; a
     * rejected call never shows up here as false, only through the two helper checks.
     */
    @Override
    public Observable<Boolean> sendInvitation(final long unionId, final long uid) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                SendInvitingRequest.Builder requestBuilder = SendInvitingRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                // Both ids are required: the union that invites and the user who is invited.
                requestBuilder.setUnionId(unionId);
                requestBuilder.setUserId(uid);
                SendInvitingRequest request = requestBuilder.build();
                SendInvitingResponse response = unionApi.sendInviting(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    /**
     * Takes back a pending invitation. It goes through RecallInvitingRequest and
     * unionApi.revokeInviting, with the same union and user ids as sendInvitation.
     */
    @Override
    public Observable<Boolean> revokeInvitation(final long unionId, final long uid) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                RecallInvitingRequest.Builder requestBuilder = RecallInvitingRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                requestBuilder.setUnionId(unionId);
                requestBuilder.setUserId(uid);
                RecallInvitingRequest request = requestBuilder.build();
                // The rest of this method matches sendInvitation, so on success it emits true and
                // completes.
                RecallInvitingResponse response = unionApi.revokeInviting(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    /**
     * Accepts an invitation to the given union. The request carries only the base request and the
     * union id, with no user id of its own.
     */
    @Override
    public Observable<Boolean> acceptInvitation(final long unionId) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                ConfirmInvitingRequest.Builder requestBuilder = ConfirmInvitingRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                requestBuilder.setUnionId(unionId);
                ConfirmInvitingRequest request = requestBuilder.build();
                // This call goes through unionApi.acceptInvitation using ConfirmInvitingRequest.
                ConfirmInvitingResponse response = unionApi.acceptInvitation(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                // As with the other action methods, success is always reported as true, followed
                // by completion.
                emitter.onNext(true);
                emitter.onComplete();
            }
        });

    }

    /**
     * Declines an invitation to the given union. Like acceptInvitation, it sends only the base
     * request and the union id.
     */
    @Override
    public Observable<Boolean> refuseInvitation(final long unionId) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                RefuseInvitingRequest.Builder requestBuilder = RefuseInvitingRequest.newBuilder();
                requestBuilder.setBaseRequest(ApiUtil.getBaseRequest());
                requestBuilder.setUnionId(unionId);
                RefuseInvitingRequest request = requestBuilder.build();
                // Failures surface only through the two helper checks above. The Boolean this
                // method emits is never false.
                RefuseInvitingResponse response = unionApi.refuseInvitation(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });

    }

    /**
     * 公会踢出成员
     *
     * @param unionId
     * @param uid
     * @return
     */
    @Override
    public Observable<Boolean> removeMember(final long unionId, final long uid) {
        // Removes a member: the request names both the union and the user to delete, and success
        // is reported as a single true.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                DeleteUnionMemberRequest.Builder builder = DeleteUnionMemberRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setUnionId(unionId);
                builder.setUserId(uid);
                DeleteUnionMemberRequest request = builder.build();
                // The reply is validated in the same two stages as every other call in this class
                // before true is emitted.
                DeleteUnionMemberResponse response = unionApi.deleteUnionMember(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });

    }

    /**
     * 公会账户收入总额
     *
     * @param unionId
     * @param coinsType 0: 铜板 1: 钻石
     * @return
     */
    @Override
    public Observable<Long> getTotalIncome(final long unionId, final int coinsType) {
        // The coin type selects the request class as well as the unionApi method. The two branches
        // share only the network check done first.
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (coinsType == 0) {
                    GetUnionTotalIncomeRequest.Builder builder = GetUnionTotalIncomeRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUnionId(unionId);
                    // Only the coin request carries a coins type field, and it is always 0 in this
                    // branch. The diamond request below sets no such field; its type is implied by
                    // the request class and the unionApi method used.
                    builder.setCoinsTypeValue(coinsType);
                    GetUnionTotalIncomeRequest request = builder.build();
                    GetUnionTotalIncomeResponse response = unionApi.getUnionTotalIncome(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    // The income arrives as a long and is emitted as is, with no scaling or
                    // conversion.
                    emitter.onNext(response.getIncome());
                    emitter.onComplete();
                } else if (coinsType == 1) {
                    PcProfile.GetUnionDiamondTotalIncomeRequest.Builder builder = PcProfile.GetUnionDiamondTotalIncomeRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUnionId(unionId);
                    PcProfile.GetUnionDiamondTotalIncomeRequest request = builder.build();
                    // The diamond total comes from its own endpoint, getUnionDiamondTotalIncome,
                    // but is emitted the same way as the coin total.
                    PcProfile.GetUnionDiamondTotalIncomeResponse response = unionApi.getUnionDiamondTotalIncome(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    emitter.onNext(response.getIncome());
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * 公会收益流水
     *
     * @param unionId
     * @param maxMonthKey
     * @param coinsType   0: 铜板 1: 钻石
     * @return
     */
    @Override
    public Observable<Map<String, Object>> getUnionStatement(final long unionId, final int maxMonthKey, final int coinsType) {
        // Fetches the union's income statements for one page of months. maxMonthKey is passed
        // through unchanged, and the hasMore flag in the result tells the caller whether another
        // page exists.
        return Observable.create(new ObservableOnSubscribe<Map<String, Object>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, Object>> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (coinsType == 0) {
                    GetUnionStatementRequest.Builder builder = GetUnionStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUnionId(unionId);
                    // The same maxMonthKey goes to both the coin and the diamond request, so one
                    // caller-side paging scheme serves both types.
                    builder.setMaxMonthKey(maxMonthKey);
                    builder.setCoinsTypeValue(coinsType);
                    GetUnionStatementRequest request = builder.build();
                    GetUnionStatementResponse response = unionApi.getUnionStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    // The result map always has exactly two entries: "data", the statement list,
                    // and "hasMore", a Boolean taken from the reply.
                    Map<String, Object> resultMap = new HashMap<>(16);
                    List<IncomeStatement> statementList = response.getStatementsList();
                    // Because of the ternary, "data" is never stored as null; at worst it is an
                    // empty ArrayList.
                    resultMap.put("data", statementList == null ? new ArrayList<>() : statementList);
                    resultMap.put("hasMore", response.getHasMore());
                    emitter.onNext(resultMap);
                    emitter.onComplete();
                } else if (coinsType == 1) {
                    GetUnionDiamondStatementRequest.Builder builder = GetUnionDiamondStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUnionId(unionId);
                    builder.setMaxMonthKey(maxMonthKey);
                    GetUnionDiamondStatementRequest request = builder.build();
                    GetUnionDiamondStatementResponse response = unionApi.getUnionDiamondStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    // The diamond branch builds the same map layout, and its list is typed as
                    // IncomeStatement too. Callers can read both coin types with the same casts.
                    Map<String, Object> result = new HashMap<>(16);
                    List<IncomeStatement> statementList = response.getStatementsList();
                    result.put("data", statementList == null ? new ArrayList<>() : statementList);
                    result.put("hasMore", response.getHasMore());
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Same shape as getUnionStatement, but scoped to one member: the request carries userId as
     * well as unionId, plus the caller's maxMonthKey.
     */
    @Override
    public Observable<Map<String, Object>> getUnionMemberStatement(final long userId, final long unionId, final int maxMonthKey, final int coinsType) {
        return Observable.create(new ObservableOnSubscribe<Map<String, Object>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, Object>> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (coinsType == 0) {
                    GetUnionMemberStatementRequest.Builder builder = GetUnionMemberStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUserId(userId);
                    builder.setUnionId(unionId);
                    builder.setMaxMonthKey(maxMonthKey);
                    // As in the other coin branches, the coins type is set explicitly, always 0
                    // here. The diamond request below leaves it out.
                    builder.setCoinsTypeValue(coinsType);
                    GetUnionMemberStatementRequest request = builder.build();
                    GetUnionMemberStatementResponse response = unionApi.getUnionMemberStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    // Like getUnionStatement, this returns a "data" list and a "hasMore" flag, so
                    // the same paging code can handle both results.
                    Map<String, Object> resultMap = new HashMap<>(16);
                    List<IncomeStatement> statementList = response.getStatementsList();
                    resultMap.put("data", statementList == null ? new ArrayList<>() : statementList);
                    resultMap.put("hasMore", response.getHasMore());
                    emitter.onNext(resultMap);
                    emitter.onComplete();
                } else if (coinsType == 1) {
                    GetUnionMemberDiamondStatementRequest.Builder builder = GetUnionMemberDiamondStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUserId(userId);
                    builder.setUnionId(unionId);
                    builder.setMaxMonthKey(maxMonthKey);
                    GetUnionMemberDiamondStatementRequest request = builder.build();
                    GetUnionMemberDiamondStatementResponse response = unionApi.getUnionMemberDiamondStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    // Both branches of this method put IncomeStatement lists under "data".
                    Map<String, Object> resultMap = new HashMap<>(16);
                    List<IncomeStatement> statementList = response.getStatementsList();
                    resultMap.put("data", statementList == null ? new ArrayList<>() : statementList);
                    resultMap.put("hasMore", response.getHasMore());
                    emitter.onNext(resultMap);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Fetches one page of detailed statement lines for a single member in a single month. Unlike
     * the summary methods, it pages by monthKey plus a page number, and both are passed through
     * unchanged.
     */
    @Override
    public Observable<Map<String, Object>> getUnionMemberDetailStatement(final long userId, final long unionId, final int monthKey, final int page, final int coinsType) {
        return Observable.create(new ObservableOnSubscribe<Map<String, Object>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, Object>> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (coinsType == 0) {
                    GetUnionMemberDetailStatementRequest.Builder builder = GetUnionMemberDetailStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUserId(userId);
                    builder.setUnionId(unionId);
                    builder.setMonthKey(monthKey);
                    // The page number is forwarded as given. Reading the next page means calling
                    // again with a new page value while "hasMore" is true.
                    builder.setPage(page);
                    builder.setCoinsTypeValue(coinsType);
                    GetUnionMemberDetailStatementRequest request = builder.build();
                    GetUnionMemberDetailStatementResponse response = unionApi.getUnionMemberDetailStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    Map<String, Object> resultMap = new HashMap<>(16);
                    // In the coin branch the list elements are IncomeDetailStatement.
                    List<IncomeDetailStatement> statementList = response.getStatementsList();
                    resultMap.put("data", statementList == null ? new ArrayList<>() : statementList);
                    resultMap.put("hasMore", response.getHasMore());
                    emitter.onNext(resultMap);
                    emitter.onComplete();
                } else if (coinsType == 1) {
                    GetUnionMemberDetailDiamondStatementRequest.Builder builder = GetUnionMemberDetailDiamondStatementRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    builder.setUserId(userId);
                    builder.setUnionId(unionId);
                    builder.setMonthKey(monthKey);
                    builder.setPage(page);
                    GetUnionMemberDetailDiamondStatementRequest request = builder.build();
                    GetUnionMemberDetailDiamondStatementResponse response = unionApi.getUnionMemberDetailDiamondStatement(request);
                    if (!RxResponseHelper.checkResponse(response, emitter)) {
                        return;
                    }
                    if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        return;
                    }
                    Map<String, Object> resultMap = new HashMap<>(16);
                    // In the diamond branch the elements are DiamondIncomeDetailStatement instead.
                    // The map value type is Object, so a caller must cast "data" to match the
                    // coinsType it passed; with the wrong element type, a ClassCastException is
                    // thrown when an element is read.
                    List<DiamondIncomeDetailStatement> statementList = response.getStatementsList();
                    resultMap.put("data", statementList == null ? new ArrayList<>() : statementList);
                    resultMap.put("hasMore", response.getHasMore());
                    // After one emission the Observable completes, so every subscription delivers
                    // exactly one page.
                    emitter.onNext(resultMap);
                    emitter.onComplete();
                }
            }
        });
    }
}
