package com.zentano.sutang.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.sutang.R;

/**
 * 首页导航 item 的封装
 * <p>
 */

public class HomeNavItemView extends RelativeLayout {

    public static final int NUM_DEFAULT_COUNT = -1;

    private View mView;
    private ConstraintLayout vNavRootLayout;
    private TextView vNavItemTitle;
    private ImageView
            vNavPic, vNavRefreshPic;
    private TextView vMessageCountTip;
    private TextView vMessageTip;
    private ImageView vErrorTip;

    private String mNavTitle;

    /**
     * 是否显示刷新
     */
    private boolean mIsShowAnimator = false;
    /**
     * 刷新的图片
     */
    private Drawable mAnimatorDrawable;
    /**
     * 是否初始化完成
     */
    private boolean mIsInitAnimation = false;

    /**
     * 当前 item 状态
     */
    private boolean isActive = false;

    private int mTextColor;

    /**
     * 消息数量
     */
    private int mMsgTipCount;

    /**
     * 当前是否显示一个 tipIcon
     */
    private int mTipIconCount;

    /**
     * 是否存在错误
     */
    private int mErrorCount;

    /**
     * 正在刷新的状态
     */
    private boolean mIsShowingAnimation = false;
    /**
     * 是否使用了自定义动画
     */
    private boolean mUserAnimation = false;

    /**
     * item 的图片资源id
     */
    private int mIconTitleRes;

    private float mUnCheckedAlpha = 0.7f;
    private float mCheckedAlpha = 1.0f;

    private Animation mRotateAnimation;
    private AnimationSet mAnimationSet;

    private HomeNavItemView.NavItemOnRefreshListener mOnRefreshListener;
    private OnActiveStateListener mOnActiveStateListener;

    public HomeNavItemView(Context context) {
        this(context, null);
    }

    public HomeNavItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeNavItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mView = inflate(context, R.layout.layout_home_nav_item, this);
        vNavRootLayout = mView.findViewById(R.id.vNavRootLayout);
        vNavItemTitle = mView.findViewById(R.id.vNavItemTitle);
        vNavPic = mView.findViewById(R.id.vNavPic);
        vNavRefreshPic = mView.findViewById(R.id.vNavRefreshPic);
        vMessageCountTip = mView.findViewById(R.id.vMessageCountTip);
        vMessageTip = mView.findViewById(R.id.vMessageTip);
        vErrorTip = mView.findViewById(R.id.vErrorTip);


        // The numeric indexes 0 to 8 are positions in the HomeNavItemView styleable, so they must
        // follow the order of its attributes. Reordering the attributes silently mixes up the
        // values read here.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HomeNavItemView);
        if (array != null) {
            if (array.hasValue(7)) {
                mNavTitle = array.getString(7);
            }
            mTextColor = array.getColor(6, Color.WHITE);
            // These defaults, not the field initializers, apply when an attribute is absent. The
            // unchecked alpha therefore falls back to 0.4 here.
            mUnCheckedAlpha = array.getFloat(5, 0.4f);
            mCheckedAlpha = array.getFloat(4, 1.0f);
            mIsShowAnimator = array.getBoolean(3, false);
            // The refresh drawable is only loaded when refreshing is enabled. Without an explicit
            // drawable, common_btn_refresh is used.
            if (mIsShowAnimator) {
                if (array.hasValue(0)) {
                    mAnimatorDrawable = array.getDrawable(0);
                } else {
                    mAnimatorDrawable = getResources().getDrawable(R.drawable.common_btn_refresh);
                }
            }
            mUserAnimation = array.getBoolean(8, false);
            // -1 means no icon. The check below also skips 0, so only a real resource id is
            // applied.
            mIconTitleRes = array.getResourceId(2, -1);
            isActive = array.getBoolean(1, false);

            array.recycle();
        }
        setTitle(mNavTitle);
        vNavItemTitle.setTextColor(mTextColor);
        if (mIconTitleRes > 0) {
            vNavPic.setImageResource(mIconTitleRes);
        }
        // Called during construction, before layout, so setActive takes its fixed-pivot branch.
        setActive(isActive, false);
    }

    /**
     * 设置状态 item 的提示状态
     *
     * @param errorCount  错误数目
     * @param msgCount    消息数目
     * @param tipIconSize 是否显示只有背景 icon 的红点提示
     */
    public void updateNavUnreadState(int errorCount, int msgCount, int tipIconSize) {
        // The error tip must update first. updateMsgTip and showTipIcon read mErrorCount to decide
        // whether their own tip gives way.
        updateErrorTip(errorCount);
        updateMsgTip(msgCount);
        showTipIcon(tipIconSize);
    }

    /**
     * 更新消息数量
     *
     * @param count 需要更新的消息数量
     */
    public void updateMsgCount(long count) {
        // The cast keeps only the low 32 bits. A result below zero is then ignored by
        // updateMsgTip.
        this.mMsgTipCount = (int) count;
        updateMsgTip(mMsgTipCount);
    }

    private void showTipIcon(int tipIconSize) {
        // A negative value, such as NUM_DEFAULT_COUNT, leaves the dot tip unchanged.
        if (tipIconSize < 0) {
            return;
        }
        this.mTipIconCount = tipIconSize;
        if (mTipIconCount > 0) {
            // The plain dot only shows when neither an error nor a message count is pending.
            // Priority is error, then count, then dot.
            if (mErrorCount > 0 || mMsgTipCount > 0) {
                vMessageTip.setVisibility(View.INVISIBLE);
            } else {
                vMessageTip.setVisibility(View.VISIBLE);
            }
        } else {
            vMessageTip.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 更新消息 tip
     *
     * @param messageCount 消息数量
     */
    private void updateMsgTip(int messageCount) {
        // A negative count leaves the count tip and mMsgTipCount unchanged.
        if (messageCount < 0) {
            return;
        }
        this.mMsgTipCount = messageCount;
        if (messageCount == 0) {
            vMessageCountTip.setVisibility(View.INVISIBLE);
        } else {
            //如果此时存在错误，消息 tip 不会显示
            if (mErrorCount > 0) {
                vMessageCountTip.setVisibility(View.INVISIBLE);
            } else {
                vMessageCountTip.setVisibility(View.VISIBLE);
                //超过最大数量显示
                if (messageCount >= 100) {
                    vMessageCountTip.setText("99+");
                } else {
                    vMessageCountTip.setText(messageCount + "");
                }
            }
        }
    }

    /**
     * 更新错误 tip
     *
     * @param errorCount 错误数量
     */
    private void updateErrorTip(int errorCount) {
        if (errorCount < 0) {
            return;
        }
        this.mErrorCount = errorCount;
        if (errorCount > 0) {
            vErrorTip.setVisibility(View.VISIBLE);
        } else {
            vErrorTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置当前 item 状态
     *
     * @param active on or off
     * @param anim   是否执行动画
     */
    private void setActive(boolean active, boolean anim) {
        // Without custom animation only the selected state changes. The active-state listener is
        // not called on this path.
        if (!mUserAnimation) {
            vNavPic.setSelected(active);
            return;
        }
        // Before layout the height is 0. A fixed dp pivot then approximates the bottom centre, so
        // scaling shrinks the icon toward its base.
        if (vNavPic.getHeight() <= 0) {
            vNavPic.setPivotY(ScreenUtils.dp2Px(32));
            vNavPic.setPivotX(ScreenUtils.dp2Px(18));
        } else {
            vNavPic.setPivotY(vNavPic.getHeight());
            vNavPic.setPivotX(vNavPic.getWidth() / 2f);
        }
        if (active) {
            vNavItemTitle.animate().alpha(1.0f).setDuration(200).start();
            vNavPic.animate().alpha(1f).scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(null).start();

            vMessageTip.animate().translationX(0).setDuration(200).start();
            vMessageTip.animate().translationY(0).setDuration(200).start();

            vMessageCountTip.animate().translationX(0).setDuration(200).start();
            vMessageCountTip.animate().translationY(0).setDuration(200).start();

            vErrorTip.animate().translationX(0).setDuration(200).start();
            vErrorTip.animate().translationY(0).setDuration(200).start();

        } else {
            vNavItemTitle.animate().alpha(0.3f).setDuration(200).start();
            vNavPic.animate().alpha(0.3f).scaleX(0.7f).scaleY(0.7f).setDuration(200).setListener(null).start();

            // While inactive, the badges shift 3dp left and down so they follow the icon as it
            // shrinks to 0.7.
            vMessageTip.animate().translationX(-ScreenUtils.dp2Px(3)).setDuration(200).start();
            vMessageTip.animate().translationY(ScreenUtils.dp2Px(9)).setDuration(200).start();
            vMessageCountTip.animate().translationX(-ScreenUtils.dp2Px(3)).setDuration(200).start();
            vMessageCountTip.animate().translationY(ScreenUtils.dp2Px(6)).setDuration(200).start();
            vErrorTip.animate().translationX(-ScreenUtils.dp2Px(3)).setDuration(200).start();
            vErrorTip.animate().translationY(ScreenUtils.dp2Px(6)).setDuration(200).start();

        }
        if (mOnActiveStateListener != null) {
            mOnActiveStateListener.onActiveStateChanged(active);
        }
    }

    /**
     * 开始激活当前 item
     */
    public void startActive() {
        isActive = true;
        setActive(isActive, true);
    }

    /**
     * Builds the animations and click handler once. Later calls return at the flag.
     */
    private void initAnimation() {
        if (mIsInitAnimation) {
            return;
        }
        Logger.d("mineAudioAnimation");
        // One full turn every 500 ms around the centre, repeating until cancelled.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        mRotateAnimation.setDuration(500);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mAnimationSet = new AnimationSet(true);
        // The icon reappears fading up to mUnCheckedAlpha, not full opacity, while growing from
        // 25% to full size over 300 ms.
        Animation alphaAnimation = new AlphaAnimation(0f, mUnCheckedAlpha);
        alphaAnimation.setDuration(300);
        Animation scaleAnimation = new ScaleAnimation(0.25f, 1.0f, 0.25f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(scaleAnimation);
        vNavPic.setClickable(true);
        vNavPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d("点击了文本！");
                //点击后不能再点击，在 refreshComplete 中重新开启
                vNavPic.setClickable(false);
                vNavPic.setVisibility(INVISIBLE);
                if (isActive && !mIsShowingAnimation) {
                    vNavRefreshPic.setVisibility(VISIBLE);
                    vNavRefreshPic.startAnimation(mRotateAnimation);
                    mIsShowingAnimation = true;
                }
                // The listener is called on every tap, whether or not the spinner started.
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh();
                }
            }
        });

        mIsInitAnimation = true;
    }

    /**
     * 刷新结束之后隐藏正在刷新的动画
     */
    public void refreshComplete() {
        Logger.d("refreshComplete:   mIsShowAnimator = " + mIsShowAnimator + "  isActive = " + isActive);
        // Does nothing when refreshing is disabled, so the tapped icon stays hidden in that case.
        if (!mIsShowAnimator) {
            return;
        }
        if (vNavRefreshPic.getAnimation() != null) {
            vNavRefreshPic.getAnimation().cancel();
        }
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        } else {
            Logger.i("vNavRefreshPic's animation is null ! ");
        }
        vNavRefreshPic.setVisibility(GONE);
        vNavPic.setVisibility(VISIBLE);
        // mIsShowAnimator is always true at this point, so this re-enables taps.
        vNavPic.setClickable(mIsShowAnimator);

        if (isActive) {
            // The reappear animation only plays for an active item.
            vNavPic.startAnimation(mAnimationSet);
            vNavPic.setClickable(true);
        }
        mIsShowingAnimation = false;
    }

    /**
     * 退出当前 item
     */
    public void cancelActive() {
        // Stops a running spinner before the item goes inactive, so it does not keep turning out
        // of view.
        if (mIsShowAnimator && mIsShowingAnimation) {
            if (vNavRefreshPic.getAnimation() != null && vNavRefreshPic.getAnimation().hasStarted()) {
                vNavRefreshPic.getAnimation().cancel();
            } else if (mRotateAnimation != null && mRotateAnimation.hasStarted()) {
                mRotateAnimation.cancel();
            }
            vNavRefreshPic.setVisibility(GONE);
            mIsShowingAnimation = false;
        }
        isActive = false;
        setActive(isActive, true);
        // Ends any reappear animation so the icon is shown at rest. It stays non-clickable, so an
        // inactive item takes no refresh taps.
        if (vNavPic.getAnimation() != null && vNavPic.getAnimation().hasStarted()) {
            vNavPic.getAnimation().cancel();
        } else if (mAnimationSet != null) {
            mAnimationSet.cancel();
        }
        vNavPic.setVisibility(VISIBLE);
        vNavPic.setClickable(false);
    }

    /**
     * 设置刷新点击监听
     */
    public void setOnRefreshListener(HomeNavItemView.NavItemOnRefreshListener onRefreshListener) {
        this.mOnRefreshListener = onRefreshListener;
    }

    public void setTitle(String title) {
        if (vNavItemTitle == null) {
            return;
        }
        this.mNavTitle = title;
        // A null or empty title hides the text with GONE, so it takes no layout space.
        if (TextUtils.isEmpty(mNavTitle)) {
            vNavItemTitle.setVisibility(GONE);
        } else {
            vNavItemTitle.setVisibility(VISIBLE);
            vNavItemTitle.setText(mNavTitle);
        }
    }

    /**
     * 监听是否被激活的状态
     */
    public interface OnActiveStateListener {
        /**
         * 激活时回调
         *
         * @param isActive 是不是激活状态
         */
        void onActiveStateChanged(boolean isActive);
    }


    /**
     * 刷新点击监听
     */
    public interface NavItemOnRefreshListener {
        void onRefresh();
    }

    public void setOnActiveStateListener(OnActiveStateListener onActiveStateListener) {
        this.mOnActiveStateListener = onActiveStateListener;
    }
}
