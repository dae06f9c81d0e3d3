/*
 * Shows a user's profile page: a photo banner, the name with online or busy state, a star rating,
 * a signature, a video-chat price, and sections built at runtime for details, labels, and videos
 * with detail photos, plus buttons to chat, start a video call or edit one's own profile. The
 * entity arrives in the launching intent and is drawn at once in initData. It is drawn again
 * whenever the presenter answers the getUserInfo request made in each onResume. updateUserInfo
 * must rebuild the sections in a fixed order, because each added section is constrained below the
 * one built before it. New text messages from the shown user raise a fading bubble, call results
 * re-enable the video button, and onDestroy releases the listener, the pending report, the
 * animation and the subscription.
 */
package com.zentano.sutang.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.view.FlexBoxLayout;
import com.zentano.pcuikit.view.banner.RecyclerViewBannerBase;
import com.zentano.pcuikit.view.banner.RecyclerViewBannerNormal;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.EditDataActivity;
import com.zentano.sutang.msgdetail.MsgDetailActivity;
import com.zentano.sutang.util.Constants;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UserDetailActivity extends BasePresenterActivity<PersonalPresenter, IPersonalContract.IPersonalView>
        implements PcNotification.PcNotificationListener, PcRtcManager.IRtcListener, IPersonalContract.IPersonalView {
    /**
     * Views, presenter and notification listener all work on the single UserEntity held in the
     * user field, which is swapped when fresh data arrives.
     */
    private static final String TAG = "UserDetailActivity";
    private static final int REQUEST_CODE_LOGIN = 101;

    /**
     * Pixel sizes are converted from dp once, when the class is loaded, and reused as margins,
     * paddings, heights and corner radii for the views built in code.
     */
    private static final int LENGTH_6 = ScreenUtils.dp2Px(6.0F);
    private static final int LENGTH_12 = ScreenUtils.dp2Px(12.0F);
    private static final int LENGTH_16 = ScreenUtils.dp2Px(16.0F);
    private static final int LENGTH_18 = ScreenUtils.dp2Px(18.0F);
    private static final int LENGTH_24 = ScreenUtils.dp2Px(24.0F);

    /**
     * When true, newIntent fills the entity with the fixed values from getTestData, and
     * updateUserInfo(UserEntity) keeps that entity instead of taking the presenter's result.
     */
    private static boolean USE_TEST_DATA = false;

    private AppBarLayout vAppBarLayout;
    private View vBannerLayout;
    private RecyclerViewBannerNormal vBanner;
    private Toolbar vToolbar;
    private View vOperateLayout;
    private ImageView vCancel;
    private TextView vTitle;
    private ImageView vTopMask;

    private ViewGroup vDetailLayout;
    private TextView vNickname;
    private ImageView vUserStar;
    private TextView vSignature;
    private ImageView vState;
    private TextView vPriceUnit;
    private TextView vPrice;
    private View vDivider;
    private ImageView vMask;
    private View vChat;
    private TextView vMsgTips;
    private ImageView vBubbleRectangle;
    private View vMsgBubbleLayout;
    private ImageView vAvatar;
    private TextView vMsgDetail;
    private TextView vOrderText;
    private TextView vOrder;
    private TextView vEditInfo;

    private TextView vDetailTitle;
    private RecyclerView vDetailList;
    private DetailAdapter detailAdapter;

    private TextView vTagTitle;
    private FlexBoxLayout vTagLayout;

    private TextView vDynamicTitle;
    private RecyclerView vDynamicList;
    private DynamicAdapter dynamicAdapter;
    private UserEntity user;

    /**
     * Set when a bubble is shown and cleared by toMsgDetail; the bubble animation reads it at end
     * or cancel to decide whether the persistent message tip stays visible.
     */
    private boolean needShowMsgTip = false;
    private AnimatorSet animatorSet;
    /**
     * Subscription handed over by the presenter through dispose(); it is disposed in onDestroy.
     */
    private Disposable mDisposable;

    /**
     * The extra key written here must match the one parseIntent reads, or the activity starts with
     * a null user.
     */
    public static Intent newIntent(Context context, @NonNull UserEntity user) {
        if (USE_TEST_DATA)
            getTestData(user);
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra("INTENT_USER_ENTITY", user);
        return intent;
    }

    /**
     * Overwrites the profile fields with fixed values and appends six labels, three videos and
     * three detail photos. Videos and photos are added to any existing lists, and the label list
     * is replaced. A null entity is left alone.
     */
    private static void getTestData(UserEntity user) {
        if (user != null) {
            user.stars = 4;
            user.age = 20;
            user.birth = "1月4日";
            user.constellation = "摩羯座";
            user.height = 165;
            user.weight = 48;
            user.province = "广东";
            user.city = "深圳";
            user.onlineDuration = 14;
            user.answerRate = 82;

            user.labelList = new ArrayList<>();

            PcTypes.Label.Builder builder = PcTypes.Label.newBuilder();
            builder.setColor("#ffff89a7");
            builder.setText("清纯");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            builder = PcTypes.Label.newBuilder();
            builder.setColor("#ff52c3ee");
            builder.setText("萌妹子");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            builder = PcTypes.Label.newBuilder();
            builder.setColor("#ff955fff");
            builder.setText("声音甜美");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            builder = PcTypes.Label.newBuilder();
            builder.setColor("#ff34c8ca");
            builder.setText("吃货");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            builder = PcTypes.Label.newBuilder();
            builder.setColor("#ff6484e7");
            builder.setText("大长腿");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            builder = PcTypes.Label.newBuilder();
            builder.setColor("#fff26f7a");
            builder.setText("风情万种");
            user.labelList.add(LabelEntity.createFromLabel(builder.build()));

            if (user.userVideos == null)
                user.userVideos = new ArrayList<>();
            UserVideoEntity video = new UserVideoEntity();
            video.video = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c.mp4";
            video.gif = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_gif.gif";
            video.cover = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_cover.jpg";
            video.duration = 1500;
            user.userVideos.add(video);

            video = new UserVideoEntity();
            video.video = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c.mp4";
            video.gif = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_gif.gif";
            video.cover = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_cover.jpg";
            video.duration = 1500;
            user.userVideos.add(video);

            video = new UserVideoEntity();
            video.video = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c.mp4";
            video.gif = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_gif.gif";
            video.cover = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_cover.jpg";
            video.duration = 1500;
            user.userVideos.add(video);

            if (user.detailPhotoList == null)
                user.detailPhotoList = new ArrayList<>();
            UserPhotoEntity photo = new UserPhotoEntity();
            photo.photoUrl = "https://media.example/15714110156326oVRnUZw6AqwuDBh2x.jpg";
            user.detailPhotoList.add(photo);

            photo = new UserPhotoEntity();
            photo.photoUrl = "https://media.example/1571409361098RdnxqVF2aoGmmw8X6c_cover.jpg";
            user.detailPhotoList.add(photo);

            photo = new UserPhotoEntity();
            photo.photoUrl = "https://media.example/15714110156326oVRnUZw6AqwuDBh2x.jpg";
            user.detailPhotoList.add(photo);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_detail;
    }

    @Override
    protected IPersonalContract.IPersonalView createView() {
        return this;
    }

    @Override
    protected PersonalPresenter initPresenter() {
        return new PersonalPresenter();
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        // Runs before the content is drawn; every later update method reads this field, and most
        // do not check it for null.
        user = getIntent().getParcelableExtra("INTENT_USER_ENTITY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        // The status bar is made translucent here; initContentView then pushes the toolbar content
        // down by the status bar height so it does not sit under it.
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        registerOberver(true);
        // Registers this activity for app notifications; onDestroy unregisters it with the same
        // method.
        setSwipeBackEnable(false);
    }

    private void registerOberver(boolean register) {
        if (register) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh profile is requested on every resume, so returning from the edit screen or a
        // chat redraws the page through updateUserInfo(UserEntity).
        if (presenter != null) {
            presenter.getUserInfo(user.userId);
        }
    }

    @Override
    protected void onDestroy() {
        // Tear-down order: stop listening for notifications, then drop the pending delayed report,
        // the bubble animation and the presenter subscription, so none of them can touch views
        // after the activity is gone.
        registerOberver(false);
        super.onDestroy();
        MainThreadRunner.cancel(delayReportRunnable);
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vAppBarLayout = findViewById(R.id.vAppBarLayout);
        vBannerLayout = findViewById(R.id.vBannerLayout);
        vBanner = findViewById(R.id.vBanner);
        vToolbar = findViewById(R.id.vToolbar);
        vOperateLayout = findViewById(R.id.vOperateLayout);
        vCancel = findViewById(R.id.vCancel);
        vTitle = findViewById(R.id.vTitle);
        vTopMask = findViewById(R.id.vTopMask);
        vDetailLayout = findViewById(R.id.vDetailLayout);
        vNickname = findViewById(R.id.vNickname);
        vUserStar = findViewById(R.id.vUserStar);
        vSignature = findViewById(R.id.vSignature);
        vState = findViewById(R.id.vState);
        vPriceUnit = findViewById(R.id.vPriceUnit);
        vPrice = findViewById(R.id.vPrice);
        vDivider = findViewById(R.id.vDivider);
        vMask = findViewById(R.id.vMask);
        vChat = findViewById(R.id.vChat);
        vMsgTips = findViewById(R.id.vMsgTips);
        vBubbleRectangle = findViewById(R.id.vBubbleRectangle);
        vMsgBubbleLayout = findViewById(R.id.vMsgBubbleLayout);
        vAvatar = findViewById(R.id.vAvatar);
        vMsgDetail = findViewById(R.id.vMsgDetail);
        vOrder = findViewById(R.id.vOrder);
        vOrderText = findViewById(R.id.vOrderText);
        vEditInfo = findViewById(R.id.vEditInfo);
        ((Toolbar.LayoutParams) vOperateLayout.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The base class's header is hidden because this page draws its own toolbar over the
        // banner.
        headerLayout.setVisibility(View.GONE);
        // The page is drawn immediately from the intent's entity; the presenter's fresher copy
        // redraws it later.
        updateUserInfo();
        UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
        // The delayed report is scheduled only when someone other than the viewer is shown and the
        // viewer is logged in and not a seller.
        if (!PcUserManager.getInstance().isCurrentUser(user)
                && currentUser != null && !currentUser.isSeller()) {
            // report after a random delay of 3 to 5 seconds
            Random random = new Random();
            // nextInt(5000) yields 0 to 4999 and the remainder by 2001 folds that into 0 to 2000,
            // so the delay is 3000 to 5000 ms; for example, 4500 gives 4500 % 2001 = 498, so 3498
            // ms.
            int nextInt = random.nextInt(5000) % 2001 + 3000;
            MainThreadRunner.run(delayReportRunnable, nextInt);
        }

        // Sellers and logged-out viewers make neither report.
        if (currentUser == null || currentUser.isSeller()) {
            return;
        }

        // This page-view report compares user ids directly and is sent at once, unlike the delayed
        // check-and-send report above.
        if (user != null && user.userId != currentUser.userId) {
            if (presenter != null) {
                presenter.reportCheckSellerPage(user.userId);
            }
        }
    }

    /**
     * Posted on the main thread with a delay from initData and cancelled in onDestroy, so it
     * cannot fire after the page is closed.
     */
    private Runnable delayReportRunnable = new Runnable() {
        @Override
        public void run() {
            if (presenter != null && user != null) {
                presenter.checkAndSendReport(user.userId);
            }
        }
    };

    @Override
    protected void initViewListener() {
        super.initViewListener();

        // Shows the toolbar title once the banner has scrolled far enough to be covered, or at all
        // times when there are no header photos.
        vAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The threshold is the negated banner height minus toolbar and status bar heights.
                // With a banner of 900 px, a toolbar of 150 px and a status bar of 60 px it is
                // -690, so an offset of -700 shows the title and -500 hides it.
                if ((user != null && (user.photoList == null || user.photoList.isEmpty())) || (verticalOffset <= -(vBanner.getHeight() - vToolbar.getHeight() - StatusBarUtils.getStatusBarHeight(UserDetailActivity.this)))) {
                    vTitle.setVisibility(View.VISIBLE);
                } else {
                    vTitle.setVisibility(View.INVISIBLE);
                }
            }
        });
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        vChat.setOnClickListener(new CustomClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                toChatDetail();
            }
        });

        vOrder.setOnClickListener(new CustomClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                // Logged-out users are sent to login and the call is not started.
                if (!checkLogin()) {
                    return;
                }
                // Disabled before the invite so repeated taps cannot start a second call;
                // callResult re-enables it when the RTC manager reports back.
                vOrder.setEnabled(false);
                toOrder();
            }
        });

        // Tapping the message bubble opens the chat, the same as the chat button.
        vMsgBubbleLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                toChatDetail();
            }
        });

        vEditInfo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                EditDataActivity.start(mContext);
            }
        });
    }

    /**
     * Asks the presenter for the chat with this user; the presenter answers through toMsgDetail,
     * which opens the conversation.
     */
    private void toChatDetail() {
        if (presenter == null) {
            return;
        }
        presenter.getChatByUserId(user.userId);
    }

    /**
     * Builds a video-call request from the app id, the logged-in user, the shown user and the
     * app's background flag, and passes this activity as the RTC listener so callResult is invoked
     * with the outcome.
     */
    private void toOrder() {
        VideoCallItem.Builder builder = VideoCallItem.newBuilder();
        builder.setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                .setToUser(user)
                .setRunInBackground(CustomApplication.isRunInBackground)
                .setResId(0)
                .setPageName("个人页视频通话按钮");

        PcRtcManager.getInstance().videoInviteUser(builder.build(), this);
    }

    /**
     * Starts the login screen with REQUEST_CODE_LOGIN when nobody is logged in and returns false
     * so the caller stops.
     */
    private boolean checkLogin() {
        if (PcUserManager.getInstance().isLogin()) {
            return true;
        }
        PcLogin.from(this).start(REQUEST_CODE_LOGIN);
        return false;
    }

    /**
     * Call order matters: the details list, tag layout and dynamics list are each constrained
     * below the previous one, so updateDetailInfo must run before updateUserTag, and both before
     * updateUserDynamics.
     */
    private void updateUserInfo() {
        showControlPannel();
        updateHeaderPhotos();
        updateBaseInfo();
        showUserPrice();
        updateDetailInfo();
        updateUserTag();
        updateUserDynamics();
    }

    /**
     * Own profile: only the edit button is active and state and tip are hidden. Another profile:
     * chat is active, the video button is hidden when video is switched off in configuration or
     * the viewer is a seller, and otherwise its state follows the user's online and busy flags.
     */
    private void showControlPannel() {
        if (user == null) {
            return;
        }
        if (PcUserManager.getInstance().isCurrentUser(user)) {
            vEditInfo.setVisibility(View.VISIBLE);
            vChat.setVisibility(View.INVISIBLE);
            vOrder.setVisibility(View.INVISIBLE);
            vOrderText.setVisibility(View.INVISIBLE);
            vEditInfo.setEnabled(true);
            vChat.setEnabled(false);
            vOrder.setEnabled(false);
            vState.setVisibility(View.GONE);
            vMsgTips.setVisibility(View.GONE);
        } else {
            vEditInfo.setVisibility(View.INVISIBLE);
            vChat.setVisibility(View.VISIBLE);
            UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
            boolean isPro = currentUser != null && currentUser.isSeller();
            if (ConfigurationCenter.HIDE_VIDEO || isPro) {
                vOrder.setVisibility(View.GONE);
                vOrderText.setVisibility(View.GONE);
                vOrder.setEnabled(false);

                ConstraintLayout.LayoutParams chatParams = (ConstraintLayout.LayoutParams) vChat.getLayoutParams();
                // With the video button gone, chat spans the screen minus 16 dp on each side; on a
                // 1080 px screen at 3x density that is 1080 - 96 = 984 px.
                chatParams.width = ScreenUtils.getScreenSize().x - LENGTH_16 * 2;
                vChat.setLayoutParams(chatParams);
                vMsgTips.setVisibility(View.GONE);
            } else {
                vOrder.setVisibility(View.VISIBLE);
                vOrderText.setVisibility(View.VISIBLE);
            }
            vEditInfo.setEnabled(false);
            vChat.setEnabled(true);

            if (user.isOnline()) {
                vState.setVisibility(View.VISIBLE);
                // A busy online user gets the busy icon and a disabled call button with the busy
                // text; online and free, or offline, leaves the call button enabled.
                if (user.busy) {
                    vState.setImageResource(R.drawable.icon_buzy_state);
                    vOrder.setEnabled(false);
                    vOrderText.setEnabled(false);
                    vOrderText.setText("对方在聊");
                } else {
                    vState.setImageResource(R.drawable.icon_online_state);
                    vOrder.setEnabled(true);
                    vOrderText.setEnabled(true);
                    vOrderText.setText("视频聊天");
                }
            } else {
                vState.setVisibility(View.GONE);
                vOrder.setEnabled(true);
                vOrderText.setEnabled(true);
                vOrderText.setText("视频聊天");
            }
        }
    }

    /**
     * Empty messages are ignored. Otherwise the sender avatar is loaded at 30 dp square, the text
     * is set, and the bubble animation is restarted.
     */
    private void showMsgBubble(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (user != null) {
            int imageWidth = ScreenUtils.dp2Px(30.0F);
            ImageLoader.getInstance().load(user.avatar)
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .resize(imageWidth, imageWidth).into(vAvatar);
        }
        vMsgDetail.setText(msg);
        hideMsgAnimate();
    }

    /**
     * Shows the bubble at full opacity, waits 2000 ms, then fades the bubble and its rectangle out
     * together over 400 ms; when the fade ends, both views are hidden and the persistent tip is
     * shown if the flag is still set.
     */
    private void hideMsgAnimate() {
        // Any running fade is cancelled before needShowMsgTip is set below, so the old listener
        // reads the flag as it was before this new bubble.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        vMsgBubbleLayout.setVisibility(View.VISIBLE);
        vBubbleRectangle.setVisibility(View.VISIBLE);
        vMsgBubbleLayout.setAlpha(1);
        vBubbleRectangle.setAlpha(1);
        needShowMsgTip = true;

        ObjectAnimator bubbleAnimator = ObjectAnimator.ofFloat(vMsgBubbleLayout, "alpha", 1, 0);
        ObjectAnimator rectAnimator = ObjectAnimator.ofFloat(vBubbleRectangle, "alpha", 1, 0);
        animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(2000);
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(bubbleAnimator, rectAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (needShowMsgTip) {
                    vMsgTips.setVisibility(View.VISIBLE);
                } else {
                    vMsgTips.setVisibility(View.GONE);
                }
                vMsgBubbleLayout.setVisibility(View.GONE);
                vBubbleRectangle.setVisibility(View.GONE);
                vMsgBubbleLayout.clearAnimation();
                vBubbleRectangle.clearAnimation();
                needShowMsgTip = false;
            }

            // On cancel the views are left as they are, because the next call resets them to
            // visible at full opacity; only the tip visibility and the flag are settled.
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (needShowMsgTip) {
                    vMsgTips.setVisibility(View.VISIBLE);
                } else {
                    vMsgTips.setVisibility(View.GONE);
                }
                needShowMsgTip = false;
            }
        });
        animatorSet.start();
    }

    /**
     * Only non-null photos with a non-empty URL go into the banner. A null or empty list hides the
     * banner area, which also makes the offset listener show the title permanently.
     */
    private void updateHeaderPhotos() {
        if (user.photoList != null && user.photoList.size() > 0) {
            List<String> images = new ArrayList<>();
            for (UserPhotoEntity photo : user.photoList) {
                if (photo != null && !TextUtils.isEmpty(photo.photoUrl)) {
                    images.add(photo.photoUrl);
                }
            }
            vBanner.initBannerImageView(images, new RecyclerViewBannerBase.OnBannerItemClickListener() {
                @Override
                public void onItemClick(int position) {

                }
            });
            ImageLoader.getInstance().load(R.drawable.shape_personal_header_gradient).into(vTopMask);
            vBannerLayout.setVisibility(View.VISIBLE);
        } else {
            vBannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the nickname, the toolbar title with a coloured status suffix, the star image and the
     * signature.
     */
    private void updateBaseInfo() {
        String nickname = user.getDisplayName();
        vNickname.setText(nickname);

        SpannableString title;
        if (user.isOnline()) {
            if (user.busy) {
                title = new SpannableString(nickname + "·在聊");

                // The colour span runs from the nickname's length to the end, so only the suffix
                // is coloured; for a 3-character name and a 3-character suffix it covers indices 3
                // to 6.
                title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_5)),
                        nickname.length(), title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                title = new SpannableString(nickname + "·在线");

                title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_4)),
                        nickname.length(), title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            title = new SpannableString(nickname);
        }
        vTitle.setText(title);

        int userStarRes;
        // Only 2, 3 and 4 have their own images; any other value, including 0, 1 or above 5, shows
        // the five-star image.
        switch (user.stars) {
            case 2:
                userStarRes = R.drawable.icon_star_2;
                break;
            case 3:
                userStarRes = R.drawable.icon_star_3;
                break;
            case 4:
                userStarRes = R.drawable.icon_star_4;
                break;
            case 5:
            default:
                userStarRes = R.drawable.icon_star_5;
                break;
        }
        vUserStar.setImageResource(userStarRes);
        vSignature.setText(user.signature);
    }

    /**
     * Uses the first non-null service that is switched on and has the video-chat service id, and
     * shows its price with a unit label. If prices are hidden by configuration or no such service
     * exists, both price views are hidden.
     */
    private void showUserPrice() {
        if (!ConfigurationCenter.HIDE_MONEY && user != null && user.userServiceList != null && user.userServiceList.size() > 0) {
            for (UserServiceEntity service : user.userServiceList) {
                if (service != null && service.state == Constants.SERVICE_STATE_ON && service.service != null
                        && service.service.serviceId == Constants.SERVICE_TYPE_VIDEO_CHAT) {
                    String unitStr;
                    // An unknown unit key falls back to the same unit text as key 1.
                    switch (service.price.unit) {
                        case IEntityUtils.USER_PRICE_KEY_0:
                            unitStr = IEntityUtils.USER_PRICE_UNIT_0;
                            break;
                        case IEntityUtils.USER_PRICE_KEY_1:
                            unitStr = IEntityUtils.USER_PRICE_UNIT_1;
                            break;
                        case IEntityUtils.USER_PRICE_KEY_2:
                            unitStr = IEntityUtils.USER_PRICE_UNIT_2;
                            break;
                        default:
                            unitStr = IEntityUtils.USER_PRICE_UNIT_1;
                            break;
                    }
                    // The price goes through CoinUtil's integer-string conversion before display.
                    String price = CoinUtil.numberConvertToIntStr(service.price.price);
                    vPrice.setText(price);
                    vPriceUnit.setText(IEntityUtils.USER_PRICE_UNIT_TEXT + unitStr);
                    vPrice.setVisibility(View.VISIBLE);
                    vPriceUnit.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        vPrice.setVisibility(View.GONE);
        vPriceUnit.setVisibility(View.GONE);
    }

    /**
     * Any previously added title and list are removed first, so each presenter update rebuilds the
     * section instead of stacking duplicates. Each non-empty field becomes one line of text, and
     * with no lines the section is not rebuilt and vDetailList stays null.
     */
    private void updateDetailInfo() {
        if (vDetailList != null) {
            vDetailLayout.removeView(vDetailTitle);
            vDetailLayout.removeView(vDetailList);
            vDetailList = null;
            vDetailTitle = null;
            detailAdapter = null;
        }
        List<String> details = new ArrayList<>();
        if (user.age > 0) {
            details.add("年龄: " + user.age + "岁");
        }
        if (!TextUtils.isEmpty(user.birth)) {
            details.add("生日:" + user.birth);
        }
        if (!TextUtils.isEmpty(user.constellation)) {
            details.add("星座: " + user.constellation);
        }
        if (user.height > 0) {
            details.add("身高: " + user.height + "cm");
        }
        if (user.weight > 0) {
            details.add("体重: " + user.weight + "KG");
        }
        // Province and city are joined when both are present; either one alone is shown by itself.
        if (!TextUtils.isEmpty(user.province)) {
            if (!TextUtils.isEmpty(user.city)) {
                details.add("城市: " + user.province + user.city);
            } else {
                details.add("城市: " + user.province);
            }
        } else if (!TextUtils.isEmpty(user.city)) {
            details.add("城市: " + user.city);
        }
        if (user.onlineDuration > 0) {
            details.add("在线时长: " + user.onlineDuration + " h");
        }
        if (user.answerRate > 0) {
            details.add("接听率: " + user.answerRate + "%");
        }
        if (details.isEmpty()) {
            return;
        }
        if (vDetailTitle == null) {
            vDetailTitle = getTitleTextView("资料");
            vDetailTitle.setId(R.id.vDetailTitle);
            // The title is pinned to the container's left edge and placed below the divider with
            // 16 dp left and top margins; UNSET entries are skipped by getLayoutParams.
            ConstraintLayout.LayoutParams detailTitleParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    vDetailLayout.getId(), vDivider.getId(),
                    ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.UNSET,
                    LENGTH_16, LENGTH_16, 0, 0);
            vDetailLayout.addView(vDetailTitle, detailTitleParams);
        }

        if (detailAdapter == null) {
            detailAdapter = new DetailAdapter();
        }
        if (vDetailList == null) {
            vDetailList = new RecyclerView(this);
            vDetailList.setId(R.id.vDetailList);
            // Three columns, so for example seven detail lines fill rows of 3, 3 and 1.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            vDetailList.setLayoutManager(layoutManager);
            ConstraintLayout.LayoutParams detailListParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    vDetailLayout.getId(), vDetailTitle.getId(),
                    vDetailLayout.getId(), ConstraintLayout.LayoutParams.UNSET,
                    LENGTH_16, LENGTH_6, LENGTH_16, 0);
            vDetailLayout.addView(vDetailList, detailListParams);
            vDetailList.setAdapter(detailAdapter);
        }

        detailAdapter.setDetailList(details);
    }

    /**
     * Removes and rebuilds the label section on every update. The title goes below the details
     * list when one exists, or else below the divider, and one pill view is added per label in
     * list order.
     */
    private void updateUserTag() {
        if (vTagTitle != null) {
            vDetailLayout.removeView(vTagTitle);
            vDetailLayout.removeView(vTagLayout);
            vTagTitle = null;
            vTagLayout = null;
        }
        if (user.labelList != null && user.labelList.size() > 0) {
            if (vTagTitle == null) {
                vTagTitle = getTitleTextView("个人标签");
                vTagTitle.setId(R.id.vTagTitle);
                ConstraintLayout.LayoutParams tagTitleParams;
                int topToBottom;
                if (vDetailList != null) {
                    topToBottom = vDetailList.getId();
                } else {
                    topToBottom = vDivider.getId();
                }
                tagTitleParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        vDetailLayout.getId(), topToBottom,
                        ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.UNSET,
                        LENGTH_16, LENGTH_18, 0, 0);
                vDetailLayout.addView(vTagTitle, tagTitleParams);
            }
            if (vTagLayout == null) {
                vTagLayout = new FlexBoxLayout(this);
                vTagLayout.setId(R.id.vTagLayout);
                ConstraintLayout.LayoutParams tagParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        vDetailLayout.getId(), vTagTitle.getId(),
                        vDetailLayout.getId(), ConstraintLayout.LayoutParams.UNSET,
                        LENGTH_16, LENGTH_16, LENGTH_16, 0);
                vDetailLayout.addView(vTagLayout, tagParams);
            } else {
                vTagLayout.removeAllViews();
            }
            for (LabelEntity tag : user.labelList) {
                // indexOf finds the first equal entry, so a repeated label gets the index of its
                // first occurrence, and with it the same fallback colour.
                vTagLayout.addView(getTagTextView(tag, user.labelList.indexOf(tag)));
            }
        }
    }

    /**
     * Rebuilds the dynamics section on every update when the user has any videos or detail photos.
     * Its title anchors below the tag layout, else the details list, else the divider.
     */
    private void updateUserDynamics() {
        if (vDynamicTitle != null) {
            vDetailLayout.removeView(vDynamicTitle);
            vDetailLayout.removeView(vDynamicList);
            vDynamicTitle = null;
            vDynamicList = null;
            dynamicAdapter = null;
        }
        if ((user.userVideos != null && user.userVideos.size() > 0) || (user.detailPhotoList != null && user.detailPhotoList.size() > 0)) {
            if (vDynamicTitle == null) {
                vDynamicTitle = getTitleTextView("动态");
                vDynamicTitle.setId(R.id.vDynamicTitle);

                int topToBottom;
                if (vTagLayout != null) {
                    topToBottom = vTagLayout.getId();
                } else if (vDetailList != null) {
                    topToBottom = vDetailList.getId();
                } else {
                    topToBottom = vDivider.getId();
                }
                ConstraintLayout.LayoutParams dynamicTitleParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        vDetailLayout.getId(), topToBottom,
                        ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.UNSET,
                        LENGTH_16, LENGTH_18, 0, 0);
                vDetailLayout.addView(vDynamicTitle, dynamicTitleParams);
            }
            if (vDynamicList == null) {
                vDynamicList = new RecyclerView(this);
                vDynamicList.setId(R.id.vDynamicList);
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                vDynamicList.setLayoutManager(layoutManager);
                dynamicAdapter = new DynamicAdapter();
                // Tapping an item opens the dynamics screen for this user at the tapped position.
                dynamicAdapter.setListener(new DynamicAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        if (user != null) {
                            startActivity(UserDynamicsActivity.newIntent(UserDetailActivity.this, user, position));
                        }
                    }
                });
                dynamicAdapter.setUser(user);
                // Two staggered columns share the screen width minus 40 dp; on a 1080 px screen at
                // 3x density each image is (1080 - 120) / 2 = 480 px wide.
                int imageWidth = ((ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(40.0F)) / 2);
                dynamicAdapter.setImageWidth(imageWidth);
                vDynamicList.setAdapter(dynamicAdapter);
                // Bottom padding of 24 dp leaves space below the last row at the end of the
                // scroll.
                vDynamicList.setPadding(0, 0, 0, LENGTH_24);

                ConstraintLayout.LayoutParams dynamicParams = (ConstraintLayout.LayoutParams) getLayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        vDetailLayout.getId(), vDynamicTitle.getId(),
                        vDetailLayout.getId(), ConstraintLayout.LayoutParams.UNSET,
                        LENGTH_16, LENGTH_6, LENGTH_16, 0);
                vDetailLayout.addView(vDynamicList, dynamicParams);
            } else {
                dynamicAdapter.setUser(user);
                dynamicAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a 16 sp, vertically centred section heading whose whole text is bolded by a style
     * span.
     */
    private TextView getTitleTextView(String title) {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.sutang_color_1_80));

        SpannableString ellipsize = new SpannableString(title);
        ellipsize.setSpan(new StyleSpan(Typeface.BOLD), 0, ellipsize.length(),
                Spanned.SPAN_COMPOSING);
        textView.setText(ellipsize);
        return textView;
    }

    /**
     * Builds a 24 dp high label pill with 12 dp side padding and 12 dp rounded corners, filled
     * with the label's own colour.
     */
    private TextView getTagTextView(LabelEntity tag, int index) {
        TextView tagTextView = new TextView(this);
        tagTextView.setText(tag.text);
        tagTextView.setTextSize(12);
        tagTextView.setGravity(Gravity.CENTER);
        tagTextView.setTextColor(getResources().getColor(R.color.sutang_color_1));
        tagTextView.setPadding(LENGTH_12, 0, LENGTH_12, 0);
        tagTextView.setHeight(LENGTH_24);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(LENGTH_12);
        // Color.parseColor throws on a malformed string, and catching Throwable also covers a null
        // colour. The fallback then cycles through six fixed colours by index % 6; for example,
        // index 7 gives 1 and takes the second colour.
        try {
            drawable.setColor(Color.parseColor(tag.color));
        } catch (Throwable e) {
            String colorStr;
            switch (index % 6) {
                case 1:
                    colorStr = "#52C3EE";
                    break;
                case 2:
                    colorStr = "#955FFF";
                    break;
                case 3:
                    colorStr = "#34C8CA";
                    break;
                case 4:
                    colorStr = "#6484E7";
                    break;
                case 5:
                    colorStr = "#F26F7A";
                    break;
                case 0:
                default:
                    colorStr = "#FF89A7";
                    break;
            }
            drawable.setColor(Color.parseColor(colorStr));
        }
        tagTextView.setBackground(drawable);
        return tagTextView;
    }

    /**
     * Builds ConstraintLayout params, setting each constraint only when its id is positive, so
     * UNSET (-1) or 0 leaves that side unconstrained. All four margins are always set.
     */
    private ViewGroup.LayoutParams getLayoutParams(int width, int height,
                                                   int leftToLeft, int topToBottom,
                                                   int rightToRight, int bottomToBottom,
                                                   int leftMargin, int topMargin,
                                                   int rightMargin, int bottomMargin) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
        if (leftToLeft > 0) {
            params.leftToLeft = leftToLeft;
        }
        if (topToBottom > 0) {
            params.topToBottom = topToBottom;
        }
        if (rightToRight > 0) {
            params.rightToRight = rightToRight;
        }
        if (bottomToBottom > 0) {
            params.bottomToBottom = bottomToBottom;
        }
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    @Override
    public void updateUserInfo(UserEntity user) {
        // The presenter's entity replaces the current one unless the fixed values are in use or
        // the result is null. The page is redrawn in either case, so a null result redraws from
        // the old entity.
        if (!USE_TEST_DATA && user != null) {
            this.user = user;
        }
        UserDetailActivity.this.updateUserInfo();
    }

    @Override
    public void toMsgDetail(ChatEntity chat) {
        // Clearing the flag here means a bubble still fading out when the chat opens will hide the
        // persistent tip when its animation ends.
        needShowMsgTip = false;
        vMsgTips.setVisibility(View.GONE);
        startActivity(MsgDetailActivity.newIntent(mContext, user, chat));
    }

    @Override
    public void onNotification(PcNotification notify) {
        if (notify == null) {
            return;
        }
        switch (notify.type) {
            case newMsg:
                // Only new-message notifications carrying a non-empty list are handled, and only
                // the first message in that list is looked at.
                if (notify.data instanceof List) {
                    List<MsgEntity> msgList = (List<MsgEntity>) notify.data;
                    if (msgList.size() <= 0) {
                        return;
                    }
                    UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
                    if (currentUser == null) {
                        return;
                    }
                    MsgEntity msg = msgList.get(0);
                    // Messages sent by the viewer, or by anyone other than the shown user, are
                    // ignored.
                    if (msg == null || msg.fromId == currentUser.userId || msg.fromId != user.userId) {
                        return;
                    }
                    // Only text messages raise the bubble, and only for viewers whose role is not
                    // seller.
                    if (msg.msgType == IEntityUtils.MSG_TYPE_TEXT) {
                        if (currentUser.role != IEntityUtils.ROLE_SELLER) {
                            showMsgBubble(msg.data);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the presenter's subscription so onDestroy can dispose it; a later call replaces the
     * stored reference.
     */
    @Override
    public void dispose(Disposable mDisposable) {
        this.mDisposable = mDisposable;
    }

    /**
     * Called back by the RTC manager after videoInviteUser, whether or not the call succeeded; it
     * re-enables the button the click handler disabled.
     */
    @Override
    public void callResult(boolean success) {
        vOrder.setEnabled(true);
    }
}
