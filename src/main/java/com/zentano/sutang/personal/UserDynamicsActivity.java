/*
 * Shows a profile's videos and photos as vertically swiped full-screen pages, and offers a
 * video-call button for the shown user. The intent supplies the user and a start index; initData
 * builds one page per video, then one per photo, and hands them to a pager adapter. A shared
 * current index decides which video plays: page changes, onResume and onStop all go through
 * processPlayList, which plays only the selected video page and pauses every other one. A call is
 * started through PcRtcManager with this activity as listener, which re-enables the call button in
 * callResult and keeps the disposable it receives for onDestroy.
 */
package com.zentano.sutang.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.VerticalViewPager;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Listens to PcRtcManager so the call button, disabled while an invite is pending, can be
 * re-enabled when the call result arrives.
 */
public class UserDynamicsActivity extends BaseUiActivity implements PcRtcManager.IRtcListener {
    private static final String ARG_POSITION = "arg_position";
    private static final int REQUEST_CODE_LOGIN = 101;
    private ImageView vTopMask, vBottomMask, vBack, vAvatar;
    private TextView vNickName, vOrder, vGift;
    private VerticalViewPager vPager;
    /**
     * Pager pages in display order, all video pages before all photo pages; the adapter and
     * processPlayList both index into this list.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private UserEntity user;
    private MyFragmentStatePagerAdapter adapter;
    private static final float MIN_SCALE = 1.0f;
    private static final float MIN_ALPHA = 1f;
    /**
     * Starts as the intent's position (default 0), then follows the selected page so
     * processPlayList knows which video should play.
     */
    private int currentPosition;
    /**
     * Received through dispose() from the call manager and disposed in onDestroy.
     */
    private Disposable mDisposable;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_dynamics;
    }

    /**
     * The position is a page index into the combined list of video and photo pages, and is used
     * both as the start page and as the video to autoplay.
     */
    public static Intent newIntent(Context context, UserEntity user, int position) {
        Intent intent = new Intent(context, UserDynamicsActivity.class);
        intent.putExtra("INTENT_USER_ENTITY", user);
        intent.putExtra(ARG_POSITION, position);
        return intent;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        user = intent.getParcelableExtra("INTENT_USER_ENTITY");
        currentPosition = intent.getIntExtra(ARG_POSITION, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is in place when the base class runs its own
        // onCreate.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vPager = findViewById(R.id.vPager);
        vTopMask = findViewById(R.id.vTopMask);
        vBottomMask = findViewById(R.id.vBottomMask);
        vBack = findViewById(R.id.vBack);
        vAvatar = findViewById(R.id.vAvatar);
        vNickName = findViewById(R.id.vNickname);
        vOrder = findViewById(R.id.vOrder);
        vGift = findViewById(R.id.vGift);

        int horizontalPadding = ScreenUtils.dp2Px(16);
        int verticalPadding = StatusBarUtils.getStatusBarHeight(this);
        // Top and bottom padding equal the status bar height, which keeps the back icon's tap area
        // clear of the translucent status bar set in onCreate.
        vBack.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vOrder.setOnClickListener(new CustomClickListener(1000) {
            @Override
            public void onSingleClick(View view) {
                // Users who are not logged in are sent to the login screen and no call starts.
                if (!checkLogin()) {
                    return;
                }
                // Stays unclickable until callResult reports the outcome of this invite, so a
                // second tap cannot send a second invite meanwhile.
                vOrder.setClickable(false);
                videoCall();
            }
        });

        vGift.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
            }
        });

        vBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                exitActivity();
            }
        });
    }

    private void openLoginActivity() {
        PcLogin.from(this).start(REQUEST_CODE_LOGIN);
    }

    private boolean checkLogin() {
        if (PcUserManager.getInstance().isLogin()) {
            return true;
        }
        openLoginActivity();
        return false;
    }

    private void videoCall() {
        VideoCallItem.Builder builder = VideoCallItem.newBuilder();
        // The caller is the logged-in user and the callee is the profile user from the intent;
        // results come back to this activity through callResult.
        builder.setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                .setToUser(user)
                .setRunInBackground(false)
                .setResId(0)
                .setPageName(UserDynamicsActivity.class.getSimpleName());
        PcRtcManager.getInstance().videoInviteUser(builder.build(), this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Builds the pages before the header views are filled in.
        initViewPager();
        vNickName.setText(user.getDisplayName());
        ImageLoader.getInstance().load(user.avatar)
            .placeholder(R.drawable.common_avatar_placeholder)
            .into(vAvatar);
        ImageLoader.getInstance().load(R.drawable.shape_personal_header_gradient)
            .into(vTopMask);
        ImageLoader.getInstance().load(R.drawable.shape_dynamic_bottom_gradient)
            .into(vBottomMask);
    }

    private void initViewPager() {
        if (user != null) {
            if (user.userVideos != null) {
                int size = user.userVideos.size();
                // Null video entries get no page, so a page index can differ from the video's
                // index in userVideos.
                for (int i = 0; i < size; i++) {
                    UserVideoEntity entity = user.userVideos.get(i);
                    if(null == entity) {
                        continue;
                    }
                    IjkVideoFragment fragment = new IjkVideoFragment();
                    fragment.setVideoEntity(entity);
                    // Only the video whose list index equals the start position gets play() before
                    // it is added; the others begin paused.
                    if(currentPosition == i) {
                        fragment.play();
                    }
                    fragmentList.add(fragment);
                }
            }

            if (user.detailPhotoList != null) {
                int size = user.detailPhotoList.size();
                for (int i = 0; i < size; i++) {
                    String detail = user.detailPhotoList.get(i).photoUrl;
                    BigImageFragment fragment = new BigImageFragment();
                    fragment.setUrl(detail);
                    fragmentList.add(fragment);
                }
            }
        }

        adapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), fragmentList);
        vPager.setAdapter(adapter);
        // Keeps up to 20 pages on each side of the current one alive, so a profile with 5 pages
        // keeps all 5 pages and their players.
        vPager.setOffscreenPageLimit(Math.min(20, fragmentList.size()));
        // The start page is chosen before the listener below is set, so this initial selection
        // does not go through processPlayList; onResume applies it instead.
        vPager.setCurrentItem(currentPosition);
        vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                processPlayList(false);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * With isOnlyPause true every video page is paused; with false, for example 3 videos and
     * currentPosition 1, page 0 pauses, page 1 plays and page 2 pauses. Photo pages are skipped.
     */
    private void processPlayList(boolean isOnlyPause) {
        for(int i=0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if(fragment instanceof IjkVideoFragment) {
                if(isOnlyPause || currentPosition != i) {
                    ((IjkVideoFragment) fragment).pause();
                } else {
                    ((IjkVideoFragment) fragment).play();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserEntity systemUser = PcUserManager.getInstance().getCurrentUser();
        // The call and gift buttons are hidden when the logged-in user is a seller or is viewing
        // their own profile; otherwise the call button is shown, and it is disabled with a busy
        // label when the shown user is busy.
        if((systemUser != null && systemUser.isSeller()) || PcUserManager.getInstance().isCurrentUser(user)) {
            vOrder.setVisibility(View.GONE);
            vGift.setVisibility(View.GONE);
        } else {
            if(user.busy) {
                vOrder.setEnabled(false);
                vOrder.setText("对方在聊");
            } else {
                vOrder.setEnabled(true);
                vOrder.setText("视频");
            }
            vOrder.setVisibility(View.VISIBLE);
        }
        // Resumes the selected video after the activity returns to the foreground, since onStop
        // paused all of them.
        processPlayList(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses every video, including the selected one, while the screen is not visible.
        processPlayList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mDisposable != null) {
            mDisposable.dispose();
        }
        if(fragmentList != null) {
            fragmentList.clear();
        }
        if(adapter != null) {
            adapter.destroy();
        }
        ImageLoader.getInstance().clearMemoryCache();
        // A Throwable from the native player call is logged rather than allowed to end the
        // teardown.
        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Throwable throwable) {
            Logger.e(TAG + " IjkMediaPlayer.native_profileEnd() exception " + throwable.toString());
        }
    }

    @Override
    public void dispose(Disposable disposable) {
        mDisposable = disposable;
    }

    @Override
    public void callResult(boolean success) {
        // Called for success and for failure alike, so the call button becomes usable again either
        // way.
        vOrder.setClickable(true);
    }
}
