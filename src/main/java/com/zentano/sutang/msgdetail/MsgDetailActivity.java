/*
 * Shows a one-to-one chat screen. It reads the peer user and an optional chat from the launching
 * Intent, builds a MsgDetailAdapter over an empty list, and asks MsgDetailPresenter for the first
 * page, which returns through the IView callbacks. Outgoing text, picture and audio messages are
 * inserted at once in a sending state by fastSendMsg, then replaced or re-marked by sendMsgSuccess
 * or sendMsgFailed, matched on clientMsgId. Incoming messages arrive through PcNotificationManager
 * and are filtered to this chat and de-duplicated before being appended. The header and bottom
 * areas are redrawn from mToUser and mCurrentUser, and the listeners, record panel and keyboard
 * watcher set up here are released in onDestroy.
 */
package com.zentano.sutang.msgdetail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.service.MusicService;
import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.EditTextUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.SoftKeyBoard;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.view.CalViewHeight;
import com.zentano.pcuikit.view.spring.SpringView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.PermissionDialog;
import com.zentano.pcuikit.widget.dialog.PermissionEntity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.complain.ComplainActivity;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.personal.PersonalActivity;
import com.zentano.sutang.personal.UserDetailActivity;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.util.MediaRecordManager;
import com.zentano.sutang.view.recordpanel.LongPressRecordPanel;
import com.zentano.sutang.view.recordpanel.RecordConstants;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the presenter's view and as the target for touch, notification, call and adapter
 * callbacks. initData reads views found in initContentView, so it relies on the base class calling
 * initContentView first.
 */
public class MsgDetailActivity extends BasePresenterActivity<MsgDetailPresenter, MsgDetailContract.IView>
        implements View.OnTouchListener, PcNotification.PcNotificationListener, PcRtcManager.IRtcListener,
        MsgDetailAdapter.IMsgCallback, MsgDetailContract.IView {
    private static final String TAG = MsgDetailActivity.class.getSimpleName();

    // 权限请求
    private static final String[] REQUEST_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * May be null when the screen opens without a chat. getChatIfNone then fills it
     * asynchronously, and until it does getChatId returns -1.
     */
    private ChatEntity mChatEntity;

    /**
     * Set when a pull-down refresh starts, so the load callbacks know to stop the spring
     * animation. Whichever of them runs first clears it.
     */
    private boolean mRefresh;
    private ViewGroup vInputLayout;
    private ImageView vHeadBack;
    private TextView vUserName;
    private RecyclerView vMsgList;
    private EditText vInput;
    private ImageView vImage;
    private SpringView vSpringLayout;
    private ImageView vCallSellerVideo;
    private View vHeadMore;
    private TextView vSellerState;
    private TextView vSellerUnit;
    private MsgDetailAdapter mAdapter;
    private UserEntity mCurrentUser;
    private UserEntity mToUser;
    private ConstraintLayout vRecordContainer;
    private ImageView vRecordImage;
    private TextView vRecord;
    private LongPressRecordPanel mLongPressRecordPanel;
    private View vTip;
    /**
     * Set once a profile page is opened from the list. finish then reports RESULT_OK to the
     * caller.
     */
    private boolean needUpdateUser = false;
    /**
     * True while recording permissions are denied. onTouch then skips the record panel and re-runs
     * the permission check on each press.
     */
    private boolean mForbidPermission = false;
    private TextView vGoToLogin;
    private ViewGroup vVisitorMaskLayout;
    private LinearLayout vRecordLayout;
    private static final int REQUEST_CODE_LOGIN = 101;
    /**
     * Cleared after a successful login restarts the app, so onDestroy does not mark the chat read.
     */
    private boolean mNeedSetMsgRead = true;
    private ViewGroup vStateLayout;
    private ImageView vState;
    private TextView vStateText;
    private ViewGroup vHeadLayout;
    private SoftKeyBoard mSoftKeyBoard;
    /**
     * Kept current by the SoftKeyBoard listener so the record panel can place its tip above the
     * keyboard. 0 is passed whenever the keyboard is hidden.
     */
    private boolean mKeyBoardShow;
    private int mKeyBoardHeight;
    /**
     * Received through dispose() and disposed in onDestroy.
     */
    private Disposable mDisposable;

    /**
     * chatEntity may be null. The screen then looks up the chat by the peer's user id.
     */
    public static Intent newIntent(@NonNull Context context, @NonNull UserEntity userEntity, ChatEntity chatEntity) {
        Intent intent = new Intent(context, MsgDetailActivity.class);
        intent.putExtra(Constants.ARG_USER_ENTITY, userEntity);
        intent.putExtra(Constants.ARG_CHAT_ENTITY, chatEntity);

        return intent;
    }

    @Override
    protected MsgDetailPresenter initPresenter() {
        return new MsgDetailPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is in place during the base setup. The status bar is
        // handled by the translucent call after it.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        CalViewHeight.assistActivity(this);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The base header is hidden, and the layout's own vHeadLayout is used instead.
        headerLayout.setVisibility(View.GONE);
        vHeadLayout = findViewById(R.id.vHeadLayout);
        vHeadBack = findViewById(R.id.vHeadBack);
        vUserName = findViewById(R.id.vUserName);
        vSellerState = findViewById(R.id.vSellerState);
        vSellerUnit = findViewById(R.id.vSellerUnit);
        vCallSellerVideo = findViewById(R.id.vCallSellerVideo);
        vHeadMore = findViewById(R.id.vHeadMore);
        vInputLayout = findViewById(R.id.vInputLayout);
        vInput = findViewById(R.id.vInput);
        vImage = findViewById(R.id.vImage);
        vTip = findViewById(R.id.vTip);
        vSpringLayout = findViewById(R.id.vSpringLayout);
        vMsgList = findViewById(R.id.vMsgList);
        vRecordContainer = findViewById(R.id.vRecordContainer);
        vRecordLayout = findViewById(R.id.vRecordLayout);
        vRecordImage = findViewById(R.id.vRecordImage);
        vRecord = findViewById(R.id.vRecord);
        vStateLayout = findViewById(R.id.vStateLayout);
        vState = findViewById(R.id.vState);
        vStateText = findViewById(R.id.vStateText);
        vVisitorMaskLayout = findViewById(R.id.vVisitorMaskLayout);
        vGoToLogin = findViewById(R.id.vGoToLogin);

        vInput.requestFocus();

        // 输入框自动换行，最多显示4行
        vInput.setHorizontallyScrolling(false);
        vInput.setMaxLines(4);

        // 满足沉浸式全面屏效果
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
        vHeadLayout.setPadding(0, statusBarHeight, 0, 0);
        layoutParams.height = ScreenUtils.dp2Px(48F) + statusBarHeight;

        // 设置列表布局管理器
        vMsgList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        // 点击头部退出页面
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        // 点击视频通话
        vCallSellerVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Stays unclickable until callResult re-enables it, so repeated taps cannot start
                // a second invite.
                vCallSellerVideo.setClickable(false);
                videoCall();
            }
        });

        // 头部右侧点击投诉
        vHeadMore.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // getChatId may still be -1 here if the chat has not been resolved.
                startActivity(ComplainActivity.newIntent(MsgDetailActivity.this, getChatId(), mToUser));
            }
        });

        // 输入框输入变化
        initInputListener();

        // 监听软键盘弹出
        initSoftKeyBoardListener();

        // 初始化刷新控件
        initRefreshListener();

        // 相册选择图片
        vImage.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Picks a single photo, with camera capture allowed. The result comes back in
                // onActivityResult under REQUEST_CODE_OPEN_PHOTO_PICKER.
                PhotoPicker.from(MsgDetailActivity.this)
                        .selectPhoto()
                        .capture(true)
                        .mulitySelect(false)
                        .maxSelectable(1)
                        .start(Constants.REQUEST_CODE_OPEN_PHOTO_PICKER);
            }
        });

        // 点击视频通话
        vStateLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Unlike the header video button, this one requires login. When the user is not
                // logged in, checkLogin has already opened the login page.
                if (!checkLogin()) {
                    return;
                }

                // Stays unclickable until callResult restores it.
                vStateLayout.setClickable(false);
                videoCall();
            }
        });

        // 登录页面
        initLoginListener();

        // 初始化录音按钮
        initRecordBtn();

        // 注册监听
        registerListener(true);
    }

    // 点击跳转登录页面
    private void initLoginListener() {
        // Both the visitor mask and the login link open the same login page.
        getClickObservable(vVisitorMaskLayout).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object integer) {
                openLoginActivity();
            }
        });

        getClickObservable(vGoToLogin).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object integer) {
                openLoginActivity();
            }
        });
    }

    private void initRefreshListener() {
        // Only the top edge can be pulled, which loads older history. onLoadmore is left empty.
        vSpringLayout.setGive(SpringView.Give.TOP);
        vSpringLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                if (mAdapter == null) {
                    vSpringLayout.onFinishFreshAndLoad();
                    return;
                }

                mRefresh = true;
                // The oldest loaded message, at index 0, is the anchor for fetching earlier
                // history. An empty list passes a null anchor.
                List<MsgEntity> msgList = mAdapter.getMsgList();
                MsgEntity msgEntity = (msgList == null || msgList.size() <= 0) ? null : msgList.get(0);

                presenter.getMsgList(mChatEntity, msgEntity, false, false);
            }

            @Override
            public void onLoadmore() {

            }
        });
    }

    // 监听软键盘弹出
    private void initSoftKeyBoardListener() {
        mSoftKeyBoard = new SoftKeyBoard();
        mSoftKeyBoard.registerListener(this, new SoftKeyBoard.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int keyBoardHeight) {
                // Only the state and height are stored on show. The height reaches the record
                // panel on the next press in onTouch.
                mKeyBoardShow = true;
                mKeyBoardHeight = keyBoardHeight;
            }

            @Override
            public void keyBoardHide(int keyBoardHeight) {
                mKeyBoardShow = false;
                mKeyBoardHeight = keyBoardHeight;

                // mKeyBoardShow was just set to false, so this always moves the tip to offset 0.
                if (mLongPressRecordPanel != null) {
                    mLongPressRecordPanel.updateTipLocation(mKeyBoardShow ? mKeyBoardHeight : 0);
                }
            }
        });
    }

    // 监听数据输入改变
    private void initInputListener() {
        vInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled, and only once the peer is known. Returning
                // false leaves the key to the editor's default handling.
                if (actionId != EditorInfo.IME_ACTION_SEND || mToUser == null) {
                    return false;
                }

                String inputStr = vInput.getText().toString();
                if (TextUtils.isEmpty(inputStr)) {
                    return false;
                }

                // Text goes through the same local-insert path as media. The field is cleared only
                // after the message is queued.
                fastSendMsg(inputStr, IEntityUtils.MSG_TYPE_TEXT, 0);
                vInput.setText("");
                return true;
            }
        });
        vInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input is capped at 500 characters. The warning tip shows whenever the incoming
                // sequence is longer than that same limit.
                EditTextUtils.maybeCutText(vInput, s, 500);
                if (s != null && s.length() > 500) {
                    vTip.setVisibility(View.VISIBLE);
                } else {
                    vTip.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // 打开登录页面
    private void openLoginActivity() {
        // The result returns to onActivityResult with REQUEST_CODE_LOGIN.
        PcLogin.from(this).start(REQUEST_CODE_LOGIN);
    }

    // 检查是否已经登录
    private boolean checkLogin() {
        // Returns true for a logged-in user. Otherwise it opens the login page and returns false,
        // so the caller stops.
        boolean isLogin = PcUserManager.getInstance().isLogin();
        if (isLogin) {
            return true;
        }

        openLoginActivity();
        return false;
    }

    private void registerListener(boolean register) {
        if (register) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the peer each time the screen comes back, for example from a profile page. The
        // new data is applied in updateUser.
        if (presenter != null && mToUser != null) {
            presenter.updateUser(mToUser.userId, true);
        }
    }

    @Override
    public void updateUser(UserEntity userEntity) {
        // A null result is ignored, so the earlier peer data stays on screen.
        if (userEntity == null) {
            return;
        }

        mToUser = userEntity;
        updateTitle();
        updateToUserState();

        // Relies on mAdapter having been created in initData.
        mAdapter.setToUser(mToUser);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // The current user is read only once here and not refreshed later.
        mCurrentUser = PcUserManager.getInstance().getCurrentUser();
        mToUser = getIntent().getParcelableExtra(Constants.ARG_USER_ENTITY);
        mChatEntity = getIntent().getParcelableExtra(Constants.ARG_CHAT_ENTITY);
        // Starts from an empty list. Loaded pages and sent messages are added to it through
        // addMsgList.
        mAdapter = new MsgDetailAdapter(mChatEntity, new ArrayList<MsgEntity>(), this);
        mAdapter.setToUser(mToUser);
        mAdapter.setMsgCallback(this);
        vMsgList.setAdapter(mAdapter);

        // 禁止刷新item的动画
        DefaultItemAnimator defaultItemAnimator = (DefaultItemAnimator) vMsgList.getItemAnimator();
        if (defaultItemAnimator != null) {
            defaultItemAnimator.setSupportsChangeAnimations(false);
        }

        updateTitle();
        updateToUserState();

        // The first page is requested only when the chat is known. Otherwise nothing is loaded
        // here, and new messages arrive only through notifications.
        if (mChatEntity != null) {
            presenter.getMsgList(mChatEntity, null, true, true);
        }

        // 如果chatEntity不存在则获取
        getChatIfNone();

        // 底部的交互显示
        updateBottom();

        // 检查音频录制权限
        checkPermission();
    }

    private void checkPermission() {
        // Skipped for a user who is not logged in, or when the base class disallows requests.
        // mForbidPermission is then cleared, so presses go straight to the record panel.
        if ((mCurrentUser != null && !mCurrentUser.isLogin()) || !mCanRequestPermission) {
            mForbidPermission = false;
            return;
        }

        PermissionsUtil.getInstance().checkPermissions(this, REQUEST_PERMISSIONS, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                mForbidPermission = false;
            }

            @Override
            public void forbidPermissions(List<String> permissions) {
                mForbidPermission = true;
                // With the app flag off, a denial only sets mForbidPermission and shows no dialog.
                if (CustomApplication.TIP_RECORD_PERMISSION) {
                    showPermissionDialog(permissions);
                }
            }
        });
    }

    /**
     * Builds two rows, storage first and then microphone, each marked forbidden only if it is in
     * the denied list. For example, denied [RECORD_AUDIO] gives storage passed and microphone
     * forbidden.
     */
    private void showPermissionDialog(List<String> permissions) {
        List<PermissionEntity> list = new ArrayList<>();
        PermissionEntity permissionEntity = new PermissionEntity();
        permissionEntity.text = "存储权限";
        permissionEntity.state = permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PermissionEntity.PERMISSION_FORBID : PermissionEntity.PERMISSION_PASS;
        list.add(permissionEntity);
        PermissionEntity permissionEntity1 = new PermissionEntity();
        permissionEntity1.text = "麦克风权限";
        permissionEntity1.state = permissions.contains(Manifest.permission.RECORD_AUDIO) ? PermissionEntity.PERMISSION_FORBID : PermissionEntity.PERMISSION_PASS;
        list.add(permissionEntity1);

        new PermissionDialog()
                .setContent(getString(R.string.tips_no_permission_recorder))
                .setPermissionList(list)
                .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system permission settings. The state is checked again on the
                        // next press.
                        PermissionsUtil.getInstance().viewPermissionSetting(MsgDetailActivity.this);
                    }
                })
                .setNegativeButtonClickListener(new PermissionDialog.OnNegativeButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtils.toastNormal(R.string.tips_no_permission);
                    }
                })
                .show(getSupportFragmentManager(), "permission_dialog");
    }

    private void updateBottom() {
        // 游客模式下隐藏输入区域
        if ((mCurrentUser != null) && mCurrentUser.loginState == IEntityUtils.LOGIN_STATE_VISITOR) {
            vVisitorMaskLayout.setVisibility(View.VISIBLE);
            vHeadMore.setVisibility(View.GONE);
            hideInputLayout();
        } else {
            vVisitorMaskLayout.setVisibility(View.GONE);
            vHeadMore.setVisibility(View.VISIBLE);
            showInputLayout();
        }
    }

    private void showInputLayout() {
        vInputLayout.setVisibility(View.VISIBLE);
        vImage.setVisibility(View.VISIBLE);
        vRecordContainer.setVisibility(View.VISIBLE);
    }

    private void hideInputLayout() {
        vInputLayout.setVisibility(View.GONE);
        vImage.setVisibility(View.GONE);
        vRecordContainer.setVisibility(View.GONE);
    }

    // 如果chatEntity不存在则获取
    private void getChatIfNone() {
        // Does nothing without a peer, or when the chat is already known.
        if (mToUser == null) {
            return;
        }

        if (mChatEntity == null) {
            Logger.i(TAG + "::chat is none");
            // The lookup is asynchronous, and getChatId keeps returning -1 until it succeeds. It
            // also runs on every new-message notification, so a chat created by the first exchange
            // is picked up.
            PcChatManager.getInstance().getChatInterface().getChatByUser(
                    mToUser.userId, new OnOperationCallback() {
                        @Override
                        public void beforeOperation() {

                        }

                        @Override
                        public void onSuccessResult(Map<String, Object> result) {
                            if (result == null || result.isEmpty()) {
                                return;
                            }

                            // Only a ChatEntity under the "data" key is kept. An empty map or any
                            // other value leaves mChatEntity null.
                            Object data = result.get("data");
                            if (data instanceof ChatEntity) {
                                mChatEntity = (ChatEntity) data;
                            }
                        }

                        @Override
                        public void onOperationFinish(int code, String failedRes) {

                        }
                    });
        }
    }

    public void updateToUserState() {
        if (mToUser == null) {
            return;
        }

        // 如果是官方帐号ID是1，则隐藏按钮
        if (mToUser.userId == Constants.OFFICIAL_CHAT_USER_ID) {
            vStateLayout.setVisibility(View.GONE);
            return;
        }

        // 对方是主播且自己是用户时，视频功能可用
        if (!ConfigurationCenter.HIDE_VIDEO && mToUser != null && mToUser.isSeller() && mCurrentUser != null && mCurrentUser.isBuyer()) {
            vStateLayout.setVisibility(View.VISIBLE);

            // A busy seller disables the entry and shows the disabled icon. The icon is sized to
            // vState's current width and height.
            if (mToUser.busy) {
                // 主播繁忙，不可接视频
                vStateLayout.setEnabled(false);
                ImageLoader.getInstance().load(R.drawable.btn_msg_video_disable)
                        .resize(vState.getWidth(), vState.getHeight())
                        .into(vState);
                vStateText.setText(getString(R.string.she_is_busy));
            } else {
                // 主播空闲，可接视频
                vStateLayout.setEnabled(true);
                ImageLoader.getInstance().load(R.drawable.btn_msg_video_normal)
                        .resize(vState.getWidth(), vState.getHeight())
                        .into(vState);
                vStateText.setText(getString(R.string.video_chat));
            }
        } else {
            vStateLayout.setVisibility(View.GONE);
        }
    }

    // 更新标题文本
    private synchronized void updateTitle() {
        if (mToUser == null) {
            return;
        }

        // 设置对方名称
        String toUserNickname = mToUser.getDisplayName();
        String nickname;
        // Names longer than 8 characters are cut to the first 8 plus "...", so a 10-character name
        // shows 8 characters and the dots. A null name is passed through unchanged.
        if (toUserNickname != null && toUserNickname.length() > 8) {
            nickname = toUserNickname.substring(0, 8) + "...";
        } else {
            nickname = toUserNickname;
        }
        vUserName.setText(nickname);

        // The official chat gets a badge icon to the right of the name and no complaint entry.
        if (mChatEntity != null && mChatEntity.toId == Constants.OFFICIAL_CHAT_USER_ID) {
            Drawable drawable = getResources().getDrawable(R.drawable.icn_official_chat);
            // Bounds are set by hand because setCompoundDrawables draws nothing without bounds.
            drawable.setBounds(0, ScreenUtils.dp2Px(1), ScreenUtils.dp2Px(22), ScreenUtils.dp2Px(15));
            vUserName.setCompoundDrawables(null, null, drawable, null);
            FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams)
                    headerCenter.getLayoutParams();
            frameLayout.leftMargin = ScreenUtils.dp2Px(12.5F);
            vUserName.setCompoundDrawablePadding(ScreenUtils.dp2Px(3));
            vHeadMore.setVisibility(View.GONE);
        } else {
            // 如果对方不是卖家，并且我自己是卖家，则可以打视频
            if (!ConfigurationCenter.HIDE_VIDEO && mToUser != null && !mToUser.isSeller() && mCurrentUser != null && mCurrentUser.isSeller()) {
                vCallSellerVideo.setVisibility(View.VISIBLE);
            } else {
                vCallSellerVideo.setVisibility(View.GONE);
            }

            if (mToUser != null) {
                // The online label shows only for an online peer. A busy peer also disables the
                // header video button.
                if (mToUser.isOnline()) {
                    vSellerState.setVisibility(View.VISIBLE);
                    if (mToUser.busy) {
                        vCallSellerVideo.setEnabled(false);
                        vSellerState.setTextColor(getResources().getColor(R.color.sutang_color_5));
                        vSellerState.setText("·在聊");
                    } else {
                        vCallSellerVideo.setEnabled(true);
                        vSellerState.setTextColor(getResources().getColor(R.color.sutang_color_4));
                        vSellerState.setText("·在线");
                    }
                } else {
                    vSellerState.setVisibility(View.GONE);
                }
                // The price label is shown first and hidden again unless money display is on and
                // the peer's first service has a price.
                vSellerUnit.setVisibility(View.VISIBLE);
                if (!(ConfigurationCenter.HIDE_MONEY || mToUser == null || mToUser.userServiceList == null || mToUser.userServiceList.size() <= 0
                        || mToUser.userServiceList.get(0).price == null)) {
                    vSellerUnit.setText(getString(R.string.seller_unit_text, CoinUtil.numberConvertToIntStr(mToUser.userServiceList.get(0).price.price)));
                } else {
                    vSellerUnit.setVisibility(View.GONE);
                }
            } else {
                vSellerState.setVisibility(View.GONE);
                vSellerUnit.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void firstLoadMsgListSuccess(List<MsgEntity> msgList) {
        // Stops any refresh spinner, adds the page with the same false flag
        // loadPreviewMsgListSuccess uses (new messages pass true), and jumps to the last item
        // without animation.
        Logger.i(TAG + "::firstLoadMsgListSuccess");
        if (mRefresh) {
            mRefresh = false;
            vSpringLayout.onFinishFreshAndLoad();
        }
        mAdapter.addMsgList(false, msgList);
        scrollToBottom(false);
    }

    @Override
    public void firstLoadMsgListFailed(int code) {
        Logger.i(TAG + "::firstLoadMsgListFailed code = " + code);
        if (mRefresh) {
            mRefresh = false;
            vSpringLayout.onFinishFreshAndLoad();
        }

        // A code of 0 fails silently. Any other code shows the network error toast.
        if (code != 0) {
            ToastUtils.toastNormal(R.string.net_work_bad_error);
        }
    }

    @Override
    public void loadNextMsgListSuccess(List<MsgEntity> msgList) {
        if (mAdapter == null) {
            return;
        }

        // Uses the true flag that new messages also use.
        mAdapter.addMsgList(true, msgList);
    }

    @Override
    public void loadNextMsgListFailed(int code) {
        Logger.i(TAG + "::loadNextMsgListFailed code = " + code);
        if (code != 0) {
            ToastUtils.toastNormal(R.string.net_work_bad_error);
        }
    }

    @Override
    public void loadPreviewMsgListSuccess(List<MsgEntity> msgList) {
        // The spinner is stopped even if mAdapter is null. No scroll follows, so the visible
        // position is kept while older rows are added.
        if (mRefresh) {
            mRefresh = false;
            vSpringLayout.onFinishFreshAndLoad();
        }

        if (mAdapter == null) {
            return;
        }

        mAdapter.addMsgList(false, msgList);
    }

    @Override
    public void loadPreviewMsgListFailed(int code) {
        Logger.i(TAG + "::loadPreviewMsgListFailed code = " + code);
        if (mRefresh) {
            mRefresh = false;
            vSpringLayout.onFinishFreshAndLoad();
        }

        if (code != 0) {
            ToastUtils.toastNormal(R.string.net_work_bad_error);
        }
    }

    @Override
    public void sendMsgSuccess(MsgEntity msg) {
        Logger.i(TAG + "::sendMsgSuccess msg.createdAt = " + msg.createdAt);
        if (mAdapter == null || mAdapter.getMsgList() == null) {
            return;
        }

        List<MsgEntity> msgList = mAdapter.getMsgList();
        int index = 0;
        for (MsgEntity msgEntity : msgList) {
            if (msgEntity.clientMsgId == msg.clientMsgId) {
                // Removing during the for-each loop is followed at once by break, so the iterator
                // is not advanced after the change.
                msgList.remove(index);
                break;
            }
            index++;
        }

        msgList.add(msg);
        // If nothing matched, index equals the old list size, so only the newly appended last row
        // falls in the refreshed range.
        mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount() - index);
    }

    @Override
    public void sendMsgFailed(int code, @NonNull MsgEntity msg) {
        Logger.i(TAG + "::sendMsgFailed code = " + code);
        if (mAdapter == null || mAdapter.getMsgList() == null || mAdapter.getMsgList().size() <= 0) {
            return;
        }

        List<MsgEntity> msgList = mAdapter.getMsgList();
        int index = 0;
        // The loop does not break, so if several entries share the clientMsgId, the last one sets
        // index.
        for (int i = 0; i < msgList.size(); i++) {
            MsgEntity msgEntity = msgList.get(i);
            if (msgEntity.clientMsgId == msg.clientMsgId) {
                // Code 1058 marks the entry invalid. Any other failure code puts it back in the
                // local state.
                if (code == 1058) {
                    msgEntity.state = IEntityUtils.MSG_STATE_INVALID;
                } else {
                    msgEntity.state = IEntityUtils.MSG_STATE_LOCAL;
                }
                index = i;
            }
        }

        // If no entry matched, index stays 0 and only the first row is rebound.
        mAdapter.notifyItemChanged(index);
    }

    @Override
    public void getUserStateFailed(int code) {
        Logger.i(TAG + "::getUserStateFailed code = " + code);
    }

    @Override
    public void resendMsg(@NonNull MsgEntity msg) {
        if (presenter == null) {
            return;
        }

        // Reuses the message's own clientMsgId, so the later success or failure callback finds the
        // same row.
        presenter.sendMsg(getChatId(), msg.toId, msg, String.valueOf(msg.clientMsgId));
    }

    @Override
    public void openPersonal(@NonNull UserEntity userEntity) {
        // finish will then return RESULT_OK so the caller can refresh user data.
        needUpdateUser = true;
        // More than one column selects PersonalActivity, otherwise UserDetailActivity.
        if (ConfigurationCenter.SPAN_COUNT > 1) {
            startActivity(PersonalActivity.newIntent(this, userEntity));
        } else {
            startActivity(UserDetailActivity.newIntent(this, userEntity));
        }
    }

    @Override
    public void setMsgRead(@NonNull MsgEntity msg) {
        Logger.i(TAG + "::setMsgRead msgType = " + msg.msgType + " msgId = " + msg.msgId);
        if (presenter == null) {
            return;
        }

        presenter.setMsgRead(msg.msgType, getChatId(), msg.msgId);
    }

    @Override
    protected void clickHeaderRight(View v) {
        super.clickHeaderRight(v);
        startActivity(ComplainActivity.newIntent(this, mToUser.userId, mToUser));
    }

    @Override
    public void finish() {
        if (needUpdateUser) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        presenter.clear();
        PermissionsUtil.getInstance().clear();
        // Runs before the base onDestroy. A chat that was never resolved is sent with id -1.
        if (mNeedSetMsgRead) {
            // 离开对话页面时将当前会话的消息置为已读
            setChatRead();
        }
        super.onDestroy();
        registerListener(false);
        mLongPressRecordPanel.release();
        if (mSoftKeyBoard != null) {
            mSoftKeyBoard.unregister();
        }
        if (mAdapter != null) {
            mAdapter.clear();
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    private void setChatRead() {
        if (presenter == null) {
            return;
        }

        // Passes 0 as the type and -1 as the message id, unlike setMsgRead, which passes a real
        // message's values.
        presenter.setMsgRead(0, getChatId(), -1);
    }

    /**
     * Builds the local message, hands it to the presenter and shows it at once in the sending
     * state. sendMsgSuccess or sendMsgFailed later finds it by clientMsgId. Without a peer or a
     * current user, nothing is sent.
     */
    public synchronized void fastSendMsg(String msgContent, int msgType, long duration) {
        if (mToUser == null || mCurrentUser == null) {
            return;
        }

        long time = System.currentTimeMillis();
        // The client id is the current milliseconds followed by 3 random characters, parsed as a
        // long below. For example, time 1000 with suffix "472" gives 1000472, so the suffix must
        // be digits for Long.parseLong to succeed.
        String clientMsgId = time + KitUtil.getRandomString(3, true);

        MsgEntity msgEntity = new MsgEntity();
        msgEntity.msgId = 0;
        msgEntity.chatId = getChatId();
        msgEntity.fromId = mCurrentUser.userId;
        msgEntity.toId = mToUser.userId;
        msgEntity.msgType = msgType;
        // Text goes into data. Picture and audio messages carry a local file path in localMedia.
        if (msgEntity.msgType == IEntityUtils.MSG_TYPE_TEXT) {
            msgEntity.data = msgContent;
        } else {
            msgEntity.localMedia = msgContent;
            if (msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                msgEntity.duration = duration;
                // Audio has a duration and starts as played, so no unplayed dot appears on the
                // user's own recording.
                msgEntity.isPlayed = true;   // 自己录制的播放，不显示未播放小红点
            }
        }
        // The user's own message starts as read and as sending, with msgId 0 until the server copy
        // replaces it.
        msgEntity.isRead = true;
        msgEntity.state = IEntityUtils.MSG_STATE_SENDING;
        msgEntity.clientMsgId = Long.parseLong(clientMsgId);
        msgEntity.createdAt = time;

        // chatId can be -1 if the chat is still unresolved.
        presenter.sendMsg(msgEntity.chatId, mToUser.userId, msgEntity, clientMsgId);

        List<MsgEntity> msgEntityList = new ArrayList<>();
        msgEntityList.add(msgEntity);

        mAdapter.addMsgList(true, msgEntityList);

        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                // Targets the last row, which is the message just added.
                vMsgList.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
    }

    private long getChatId() {
        // Returns -1 as the placeholder while no chat is known.
        return mChatEntity == null ? -1 : mChatEntity.chatId;
    }

    private void initRecordBtn() {
        // The panel is bound to vRecordLayout. onTouch below forwards each touch event to it.
        mLongPressRecordPanel = new LongPressRecordPanel(this, vRecordLayout);
        mLongPressRecordPanel.setRecordManagerType(RecordConstants.TYPE_MEDIA_RECORD_MANAGER);
        mLongPressRecordPanel.setSize(28, 28, 121, 96);
        mLongPressRecordPanel.setDirection(RecordConstants.DIRECTION_QUADRANT_LEFT_TOP);
        mLongPressRecordPanel.setMinRecordTime(Constants.MIN_CHAT_AUDIO_TIME);
        mLongPressRecordPanel.setCallback(new LongPressRecordPanel.Callback() {
            @Override
            public void onRecord() {

            }

            @Override
            public void onIsCancelChanged(boolean isCancel) {
                // Switches the label between the cancel and send texts while the finger moves.
                updateTimerTip(isCancel);
            }

            @Override
            public void onFinished(String path, String name, long duration) {
                // An empty path or a zero duration counts as a failed recording and shows a toast
                // instead of sending.
                if (TextUtils.isEmpty(path) || duration == 0) {
                    ToastUtils.toastNormal("录制失败");
                } else {
                    // 发送语音
                    if (mToUser != null) {
                        fastSendMsg(path, IEntityUtils.MSG_TYPE_AUDIO, duration);
                    }
                }
            }
        });
        // Touches reach this activity's onTouch, which decides whether to forward them to the
        // panel.
        vRecordLayout.setOnTouchListener(this);
    }

    private void updateTimerTip(boolean show) {
        if (show) {
            vRecord.setText(R.string.record_cancel);
        } else {
            vRecord.setText(R.string.record_send);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While permissions are denied, a press only re-checks them, and false is returned so the
        // panel never sees the gesture.
        if (v == vRecordLayout && mForbidPermission) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                checkPermission();
            }
            return false;
        }
        // 按下时将当前键盘高度传给录音面板
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mLongPressRecordPanel != null) {
                mLongPressRecordPanel.setKeyBoardHeight(mKeyBoardShow ? mKeyBoardHeight : 0);
            }
            uiRecordPress();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Stops the recorder directly on release or cancel, as well as forwarding the event to
            // the panel below.
            MediaRecordManager.getInstance().stopRecord();
            uiRecordUp();
        }
        if (mLongPressRecordPanel != null) {
            mLongPressRecordPanel.onTouch(v, event);
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    private void uiRecordPress() {
        // 停止自动播放的音乐
        MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_STOP_AUDIO_LIST, null);

        vRecordLayout.setActivated(true);
        // Posted with the same 100 ms delay as uiRecordUp, so even on a quick tap the pressed
        // layout runs before the restore.
        vRecordLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                vRecordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                vRecordLayout.setPadding(0, ScreenUtils.dp2Px(16), 0, 0);
                vRecord.setText(R.string.record_send);
                vRecordContainer.setActivated(true);
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops background music and any voice message the adapter is playing.
        MusicManager.getInstance().stop();
        if (mAdapter != null) {
            mAdapter.stopCurrentPlayAudio();
        }
    }

    private void uiRecordUp() {
        vRecordLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                vRecordLayout.setGravity(Gravity.CENTER);
                vRecordLayout.setPadding(0, 0, 0, 0);
                vRecord.setText("");
                vRecordContainer.setActivated(false);
                vRecordLayout.setActivated(false);
            }
        }, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both requests.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_LOGIN) {
            // After login the app restarts at the home page with the task cleared. This screen
            // then closes without marking the chat read.
            mNeedSetMsgRead = false;
            Intent intent = HomeActivity.newIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (requestCode == Constants.REQUEST_CODE_OPEN_PHOTO_PICKER) {
            List<Uri> uriList = PhotoPicker.obtainResult(data);
            // An empty or missing pick shows an error toast and sends nothing.
            if (uriList == null || uriList.size() == 0) {
                ToastUtils.toastError("图片获取失败");
                return;
            }

            // The URI is converted to a file path because fastSendMsg stores paths in localMedia.
            String path = BitmapUtils.getPathByUri(this, uriList.get(0));
            fastSendMsg(path, IEntityUtils.MSG_TYPE_PICTURE, 0);
        }
    }

    @Override
    public void onNotification(PcNotification notification) {
        if (notification == null) {
            return;
        }

        Logger.i(TAG + "::onNotification type = " + notification.type);
        switch (notification.type) {
            case newMsg:
                // Tries again to resolve a missing chat on every new message.
                getChatIfNone();

                if (mAdapter == null || mAdapter.getMsgList() == null) {
                    return;
                }

                if (notification.data instanceof List) {
                    // Only the first message of the list is handled.
                    List<MsgEntity> msgListData = (List<MsgEntity>) notification.data;
                    if (msgListData.size() <= 0) {
                        return;
                    }

                    MsgEntity msgEntity = msgListData.get(0);
                    boolean isNotCurrentChat;
                    // Without a chat id, a message belongs here when the peer is its sender or
                    // receiver. With a chat id, the ids must match.
                    if (mChatEntity == null) {
                        isNotCurrentChat = (mToUser == null
                                || (msgEntity.fromId != mToUser.userId && msgEntity.toId != mToUser.userId));
                    } else {
                        isNotCurrentChat = msgEntity.chatId != getChatId();
                    }
                    if (isNotCurrentChat) {
                        Logger.i(TAG + "::msg.chatId is not current chatId");
                        return;
                    }

                    // A message from the current user is treated as confirmation of a send and
                    // replaces the local placeholder.
                    if (mCurrentUser != null && msgEntity.fromId == mCurrentUser.userId) {
                        // 我给好友发消息
                        sendMsgSuccess(msgEntity);
                        return;
                    }

                    // A message counts as a repeat if its msgId matches, or if it has a non-zero
                    // clientMsgId that matches.
                    boolean isRepeat = false;
                    if (mAdapter.getItemCount() > 0) {
                        for (MsgEntity msg : mAdapter.getMsgList()) {
                            if (msg.msgId == msgEntity.msgId
                                    || (msg.clientMsgId != 0 && msg.clientMsgId == msgEntity.clientMsgId)) {
                                isRepeat = true;
                                break;
                            }
                        }
                    }

                    if (!isRepeat) {
                        mAdapter.addMsgList(true, msgEntity);
                    }
                    // Scrolls even for a repeat. Video message types wait 500 ms before the smooth
                    // scroll.
                    scrollToBottom(true, msgEntity.isVideoMsgType());
                }

                break;
            default:
                break;
        }
    }

    // 刷新列表滚动到底部
    private void scrollToBottom(boolean smoothScroll) {
        scrollToBottom(smoothScroll, false);
    }

    private void scrollToBottom(final boolean smoothScroll, final boolean delay) {
        // An empty list or missing views make this a no-op. Any error from the scroll is only
        // logged.
        if (vMsgList == null || mAdapter == null || mAdapter.getItemCount() <= 0) {
            return;
        }

        try {
            if (smoothScroll) {
                if (delay) {
                    MainThreadRunner.run(new Runnable() {
                        @Override
                        public void run() {
                            vMsgList.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }, 500);
                } else {
                    vMsgList.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
            } else {
                vMsgList.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        } catch (Throwable e) {
            Logger.i(TAG + " scrollToBottom smoothScroll = " + smoothScroll + " delay = " + delay + " exception = " + e.toString());
        }
    }

    private void videoCall() {
        // The invite uses the current user and mToUser, with this activity as the listener for
        // callResult and dispose.
        VideoCallItem.Builder builder = VideoCallItem.newBuilder();
        builder.setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                .setToUser(mToUser)
                .setRunInBackground(true)
                .setResId(0)
                .setPageName("私聊视频通话按钮");
        PcRtcManager.getInstance().videoInviteUser(builder.build(), this);
    }

    @Override
    public void dispose(Disposable d) {
        mDisposable = d;
    }

    @Override
    public void callResult(boolean isAgree) {
        // Re-enables both video entries whether the call was accepted or not.
        vStateLayout.setClickable(true);
        vCallSellerVideo.setClickable(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded so the callbacks registered in checkPermissions receive the outcome.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected MsgDetailContract.IView createView() {
        // The activity is its own view for the presenter.
        return this;
    }
}
