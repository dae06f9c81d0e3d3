/*
 * Buyer side of a one-to-one video call screen, built on RoleLayout. initView binds the views and
 * sets the starting camera and gift state, and initViewListener wires the clicks; it reads fields
 * that initView sets, so initView must run first. showCallUi and showCalledUi fill a pre-answer
 * card and button row, and showAnsweredUi swaps both for the in-call control panel. Camera state
 * is the selected flag of two icons, kept in step by setMuteCameraLayoutSelected. Camera and gift
 * taps in the call go to an optional BuyerViewListener.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;

/**
 * For buyer
 *
 * @see RoleLayout
 */

public class BuyerLayout extends RoleLayout {
    private static final String TAG = "BuyerLayout";

    /**
     * Labels on the pre-answer top card; both pre-answer show methods fill them and give them the
     * same shadow.
     */
    private TextView vToName;
    private TextView vTips;
    private TextView vGreet;
    private TextView vSellerUnit;
    private ShapedImageView vToAvatar;
    private ViewGroup vBeforeAnswerTopLayout;   // *** For buyer begin
    private ViewGroup vBeforeAnswerBottomLayout;
    private ViewGroup vBeforeAnswerRefuseLayout;
    private ImageView vBeforeAnswerRefuseIcon;
    private TextView vBeforeAnswerRefuseText;
    private ViewGroup vBeforeAnswerAnswerLayout;
    private ImageView vBeforeAnswerAnswerIcon;
    private TextView vBeforeAnswerAnswerText;
    private ViewGroup vBeforeAnswerCameraLayout;
    private ImageView vBeforeAnswerCameraIcon;
    private TextView vBeforeAnswerCameraText;       // *** For buyer end
    /**
     * Hidden until showAnsweredUi makes it visible; also handed out through getControlPanel.
     */
    private ViewGroup vControlPanel;
    private ImageView vBuyerMuteIcon;
    private TextView vBuyerMuteText;
    private ImageView vMuteCameraIcon;
    private TextView vMuteCameraText;
    private ImageView vGiftIcon;
    private TextView vGiftText;

    /**
     * Optional host callback; every use checks for null, so taps made before setViewListener are
     * dropped.
     */
    private BuyerViewListener mViewListener;

    public BuyerLayout(Context context) {
        super(context);
    }

    public BuyerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BuyerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_customer;
    }

    @Override
    public void initView() {
        super.initView();

        // Each id must exist in layout_customer, or findViewById returns null and the later
        // setters throw.
        vBeforeAnswerTopLayout = findViewById(R.id.vBeforeAnswerTopLayout);
        vToAvatar = findViewById(R.id.vToAvatar);
        vToName = findViewById(R.id.vToName);
        vTips = findViewById(R.id.vTips);
        vSellerUnit = findViewById(R.id.vSellerUnit);
        vGreet = findViewById(R.id.vGreet);
        vBeforeAnswerBottomLayout = findViewById(R.id.vBeforeAnswerBottomLayout);
        vBeforeAnswerRefuseLayout = findViewById(R.id.vBeforeAnswerRefuseLayout);
        vBeforeAnswerRefuseIcon = findViewById(R.id.vBeforeAnswerRefuseIcon);
        vBeforeAnswerRefuseText = findViewById(R.id.vBeforeAnswerRefuseText);
        vBeforeAnswerAnswerLayout = findViewById(R.id.vBeforeAnswerAnswerLayout);
        vBeforeAnswerAnswerIcon = findViewById(R.id.vBeforeAnswerAnswerIcon);
        vBeforeAnswerAnswerText = findViewById(R.id.vBeforeAnswerAnswerText);
        vBeforeAnswerCameraLayout = findViewById(R.id.vBeforeAnswerCameraLayout);
        vBeforeAnswerCameraIcon = findViewById(R.id.vBeforeAnswerCameraIcon);
        vBeforeAnswerCameraText = findViewById(R.id.vBeforeAnswerCameraText);
        vControlPanel = findViewById(R.id.vControlPanel);
        vBuyerMuteIcon = findViewById(R.id.vBuyerMuteIcon);
        vBuyerMuteText = findViewById(R.id.vBuyerMuteText);
        vMuteCameraIcon = findViewById(R.id.vMuteCameraIcon);
        vMuteCameraText = findViewById(R.id.vMuteCameraText);
        vGiftIcon = findViewById(R.id.vGiftIcon);
        vGiftText = findViewById(R.id.vGiftText);

        // The camera controls start selected, so both camera labels show the disable-camera action
        // until toggled.
        setMuteCameraLayoutSelected(true);

        // With money hidden, the gift entry is removed, so its click listener can never fire.
        if (ConfigurationCenter.HIDE_MONEY) {
            vGiftIcon.setVisibility(GONE);
            vGiftText.setVisibility(GONE);
        } else {
            vGiftIcon.setVisibility(VISIBLE);
            vGiftText.setVisibility(VISIBLE);
        }
    }

    @Override
    public void initViewListener() {
        // Audio mute uses the listener inherited from RoleLayout; switchAudioMuteUi re-enables
        // this icon afterwards.
        vBuyerMuteIcon.setOnClickListener(mAudioMuteListener);

        // Before answering, the toggle only flips the local selected state of both camera icons;
        // nothing goes to mViewListener.
        vBeforeAnswerCameraLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                boolean isCameraMuted = vBeforeAnswerCameraIcon.isSelected();
                setMuteCameraLayoutSelected(!isCameraMuted);
            }
        });

        // Passes on the icon's current selected flag without flipping it; in this class the flag
        // changes only through setMuteCameraLayoutSelected.
        vMuteCameraIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                boolean isCameraMuted = view.isSelected();
                if (mViewListener != null) {
                    mViewListener.muteCamera(isCameraMuted);
                }
            }
        });

        // Refuse or cancel leaves the channel and answer uses the inherited answer listener, both
        // before the call is answered.
        vBeforeAnswerRefuseLayout.setOnClickListener(mLeaveChannelListener);
        vBeforeAnswerAnswerLayout.setOnClickListener(mAnswerListener);

        vGiftIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mViewListener != null) {
                    mViewListener.openGiftPage();
                }
            }
        });
    }

    /**
     * Outgoing-call state: the buyer waits, so the refuse button is labelled cancel and the answer
     * button is hidden.
     */
    @Override
    public void showCallUi() {
        Logger.i(TAG + "::showCallUi");
        vBeforeAnswerTopLayout.setVisibility(VISIBLE);
        // getWidth and getHeight return 0 until the avatar view has been laid out, so the resize
        // target depends on when this runs.
        ImageLoader.getInstance()
                .load(mToUser.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .resize(vToAvatar.getWidth(), vToAvatar.getHeight())
                .into(vToAvatar);

        vToName.setText(mToUser.getDisplayName());
        vTips.setText(R.string.waiting_answer);
        vGreet.setText(R.string.wait_a_moment);

        // The unit price is divided by 100 before formatting. Nothing in this class sets
        // vSellerUnit back to VISIBLE once it is hidden.
        if (!ConfigurationCenter.HIDE_MONEY) {
            vSellerUnit.setText(getResources().getString(R.string.seller_unit_text, mSellerUnitPrice / 100 + ""));
        } else {
            vSellerUnit.setVisibility(GONE);
        }
        // The same shadow (radius 3, offset 0,0) goes on all four card labels.
        int shadowColor = getResources().getColor(R.color.buyer_shadow_color);
        vToName.setShadowLayer(3, 0, 0, shadowColor);
        vTips.setShadowLayer(3, 0, 0, shadowColor);
        vSellerUnit.setShadowLayer(3, 0, 0, shadowColor);
        vGreet.setShadowLayer(3, 0, 0, shadowColor);

        vBeforeAnswerBottomLayout.setVisibility(VISIBLE);
        vBeforeAnswerRefuseLayout.setVisibility(VISIBLE);
        vBeforeAnswerRefuseText.setText(getResources().getString(R.string.cancel));
        vBeforeAnswerCameraLayout.setVisibility(VISIBLE);
        vBeforeAnswerAnswerLayout.setVisibility(GONE);
    }

    /**
     * Incoming-call state: the same card as showCallUi, but with invite prompts, a refuse label
     * and the answer button shown.
     */
    @Override
    public void showCalledUi() {
        Logger.i(TAG + "::TEST showCalledUi");
        vBeforeAnswerTopLayout.setVisibility(VISIBLE);
        ImageLoader.getInstance()
                .load(mToUser.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .resize(vToAvatar.getWidth(), vToAvatar.getHeight())
                .into(vToAvatar);
        vToName.setText(mToUser.getDisplayName());
        vTips.setText(R.string.invite_video_call);
        vGreet.setText(R.string.start_services_now);

        if (!ConfigurationCenter.HIDE_MONEY) {
            vSellerUnit.setText(getResources().getString(R.string.seller_unit_text, mSellerUnitPrice / 100 + ""));
        } else {
            vSellerUnit.setVisibility(GONE);
        }
        int shadowColor = getResources().getColor(R.color.buyer_shadow_color);
        vToName.setShadowLayer(3, 0, 0, shadowColor);
        vTips.setShadowLayer(3, 0, 0, shadowColor);
        vSellerUnit.setShadowLayer(3, 0, 0, shadowColor);
        vGreet.setShadowLayer(3, 0, 0, shadowColor);

        vBeforeAnswerBottomLayout.setVisibility(VISIBLE);
        vBeforeAnswerRefuseLayout.setVisibility(VISIBLE);
        vBeforeAnswerRefuseText.setText(getResources().getString(R.string.refuse_action));
        vBeforeAnswerCameraLayout.setVisibility(VISIBLE);
        vBeforeAnswerAnswerLayout.setVisibility(VISIBLE);
    }

    /**
     * Hides both pre-answer layouts and shows the control panel; nothing in this class reverses
     * this.
     */
    @Override
    public void showAnsweredUi() {
        Logger.i(TAG + "::TEST showAnsweredUi");
        vBeforeAnswerTopLayout.setVisibility(GONE);
        vBeforeAnswerBottomLayout.setVisibility(GONE);
        vControlPanel.setVisibility(VISIBLE);
    }

    /**
     * Icon and text change only when isBuyer is true, but the mute icon is re-enabled either way.
     */
    @Override
    public void switchAudioMuteUi(boolean isBuyer, boolean selected) {
        Logger.i(TAG + "::TEST switchAudioMuteUi selected = " + selected);
        if (isBuyer) {
            processIconState(vBuyerMuteIcon, selected);
            processTextState(vBuyerMuteText, selected);
        }

        vBuyerMuteIcon.setEnabled(true);
    }

    /**
     * Sets one selected flag, label and icon state on both the in-call and the pre-answer camera
     * controls so they cannot disagree. Selected shows the disable-camera action and unselected
     * shows the enable-camera action.
     */
    public void setMuteCameraLayoutSelected(boolean selected) {
        vMuteCameraIcon.setSelected(selected);
        vBeforeAnswerCameraIcon.setSelected(selected);
        int actionRes = selected ? R.string.disable_camera_action : R.string.enable_camera_action;
        vMuteCameraText.setText(actionRes);
        vBeforeAnswerCameraText.setText(actionRes);

        processIconState(vMuteCameraIcon, selected);
        processIconState(vBeforeAnswerCameraIcon, selected);
    }

    @Override
    public View getControlPanel() {
        return vControlPanel;
    }

    public void setViewListener(BuyerViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Host callbacks. muteCamera gets the in-call camera icon's selected flag exactly as it was at
     * the moment of the tap.
     */
    public interface BuyerViewListener {
        void openGiftPage();

        void muteCamera(boolean isMuted);
    }

    /**
     * Reads the in-call icon, which setMuteCameraLayoutSelected keeps equal to the pre-answer one.
     */
    public boolean muteCameraIconIsSelected() {
        return vMuteCameraIcon.isSelected();
    }
}
