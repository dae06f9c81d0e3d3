/*
 * Base view for one side of a one-to-one video call. The constructor inflates the subclass's
 * layout into this view. initManual then finds the views, shows the caller or callee screen
 * according to mInvited, and lets the subclass attach its click handlers. Callers must set the two
 * users, the invited flag and the listeners before initManual, because initView reads mCurrentUser
 * and, when that user is not a buyer, mToUser. Gift actions are passed on to the GiftView found in
 * initView and do nothing until then.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.R;
import com.zentano.pcyinboentity.entity.UserEntity;

public abstract class RoleLayout extends ConstraintLayout {
    private static final String TAG = "RoleLayout";

    private int mSellerUnit = -1;
    protected int mSellerUnitPrice;

    private GiftView vGiftView;
    private GiftView.GiftAnimationListener mGiftAnimationListener;
    protected View.OnClickListener mLeaveChannelListener;
    protected View.OnClickListener mAudioMuteListener;
    protected String mChannelName;

    protected boolean mInvited;       //是否被邀请方

    protected Context mContext;

    protected UserEntity mCurrentUser;
    protected UserEntity mToUser;

    private View mRoot;

    protected View.OnClickListener mAnswerListener;

    public RoleLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mInvited = false;
        mContext = context;
        // getLayoutId runs here, inside the superclass constructor and before subclass fields are
        // initialised, so implementations must return a constant and not read their own fields.
        // Attaching to this makes the inflated views children of this layout.
        mRoot = LayoutInflater.from(mContext).inflate(getLayoutId(), this, true);
    }

    /**
     * Must run after setCurrentUser, setToUser and setInvited. The screen is picked from mInvited,
     * and listeners are bound last so that the subclass views already exist.
     */
    public void initManual() {
        initView();

        if (mInvited) {
            showCalledUi();
        } else {
            showCallUi();
        }

        initViewListener();
    }

    public void initView() {
        vGiftView = findViewById(R.id.vGiftView);
        // Passes on any listener stored earlier by setGiftAnimationListener, so that setter may be
        // called before or after this method.
        vGiftView.setGiftAnimationListener(mGiftAnimationListener);
        // The gift view always shows the buyer: the current user when they are a buyer, otherwise
        // the other party.
        if (mCurrentUser.isBuyer()) {
            vGiftView.setAvatar(mCurrentUser.avatar);
            vGiftView.setDisplayName(mCurrentUser.getDisplayName());
            vGiftView.setBuyer(true);
        } else {
            vGiftView.setAvatar(mToUser.avatar);
            vGiftView.setDisplayName(mToUser.getDisplayName());
            vGiftView.setBuyer(false);
        }
    }

    public abstract int getLayoutId();

    public abstract void initViewListener();

    /**
     * 主动呼叫方初始界面UI
     */
    public abstract void showCallUi();

    /**
     * 被呼叫方初始界面UI
     */
    public abstract void showCalledUi();

    /**
     * 接听后的通话界面UI
     */
    public abstract void showAnsweredUi();

    public abstract void switchAudioMuteUi(boolean isEnable,boolean isMute);

    public void setAudioMuteListener(View.OnClickListener mAudioMuteListener) {
        this.mAudioMuteListener = mAudioMuteListener;
    }

    public void setLeaveChannelListener(View.OnClickListener mLeaveChannelListener) {
        this.mLeaveChannelListener = mLeaveChannelListener;
    }

    public void setAnswerListener(View.OnClickListener mAnswerListener) {
        this.mAnswerListener = mAnswerListener;
    }

    public void setChannelName(String mChannelName) {
        this.mChannelName = mChannelName;
    }

    /**
     * The on/off state is kept in the view's selected flag; SellerLayout, for example, reads it
     * back with isSelected when the camera is switched.
     */
    protected void processIconState(ImageView v, boolean isOpen) {
        v.setSelected(isOpen);
    }

    protected void processTextState(TextView v, boolean isOpen) {
        v.setSelected(isOpen);
    }

    public abstract View getControlPanel();

    public void setCurrentUser(UserEntity user) {
        this.mCurrentUser = user;
    }

    public void setToUser(UserEntity user) {
        this.mToUser = user;
    }

    public void setInvited(boolean invited){
        mInvited = invited;
    }

    public void setSellerUnitAndPrice(int unit, int price) {
        mSellerUnit = unit;
        mSellerUnitPrice = price;
    }

    /**
     * Returns null until initView has found the gift view.
     */
    public View getGiftListView() {
        if (vGiftView != null) {
            return vGiftView.getGiftListLayout();
        }
        return null;
    }

    public boolean giftListCanShowAnimation() {
        if (vGiftView != null) {
            return vGiftView.giftListCanShowAnimation();
        }
        return false;
    }

    /**
     * Reports true when there is no gift view yet, while the other gift queries fall back to false
     * or null.
     */
    public boolean isGiftInfoIsShowing() {
        if (vGiftView != null) {
            return vGiftView.isGiftInfoIsShowing();
        }
        return true;
    }

    public void clear() {
        if (vGiftView != null) {
            vGiftView.clear();
        }
    }

    public void addGiftAndShow(PcTypes.Gift gift) {
        if (vGiftView != null) {
            vGiftView.addGiftAndShow(gift);
        }
    }

    public void setGiftAnimationListener(GiftView.GiftAnimationListener giftAnimationListener) {
        this.mGiftAnimationListener = giftAnimationListener;
        if (vGiftView != null) {
            vGiftView.setGiftAnimationListener(mGiftAnimationListener);
        }
    }

    public void testAddGift() {
        if (vGiftView != null) {
            vGiftView.testAddGift();
        }
    }

    public void sendGift() {
        if (vGiftView != null) {
            vGiftView.sendGift();
        }
    }
}
