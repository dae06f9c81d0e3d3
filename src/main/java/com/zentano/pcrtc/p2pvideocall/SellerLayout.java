/*
 * Seller side of the call screen. After the base class's initManual, initView looks up the caller
 * header, callee header, in-call control panel and answer/refuse row, and then showCallUi or
 * showCalledUi picks which header and buttons are visible. showAnsweredUi later hides both headers
 * and the answer row and shows the control panel. The camera button is disabled when clicked and
 * re-enabled by switchCameraUi, and switchAudioMuteUi re-enables the mute button on every call.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;

/**
 *
 * Seller：
 * 1、主动呼叫界面
 * 2、被呼叫界面
 * 3、接听后视频通话页面
 *
 */
public class SellerLayout extends RoleLayout{

    private static final String TAG = "SellerLayout";


    //呼叫方
    private ViewGroup vCallTopLayout;
    private ShapedImageView vCallToAvatar;
    private TextView vCallToName;
    private TextView vCallTips;

    //被呼叫方
    private ViewGroup vCalledTopLayout;
    private ShapedImageView vCalledAvatar;
    private TextView vCalledName;
    private TextView vCalledCopyWriting;

    private ViewGroup vControlPanel;
    private ImageView vMuteIcon;
    private TextView vMuteText;
    private ImageView vSwitchCameraIcon;
    private TextView vSwitchCameraText;

    //接听界面操作区域
    private ViewGroup vBeforeAnswerLayout;
    private ViewGroup vRefuseLayout;
    private View vRefuseIcon;
    private TextView vRefuseText;
    private ViewGroup vAnswerLayout;
    private View vAnswerIcon;
    private View vAnswerText;

    public SellerLayout(Context context) {
        super(context);
    }

    public SellerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SellerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_seller;
    }

    /**
     * The stored listener is read at click time, so it can be set before or after
     * initViewListener.
     */
    public void setViewListener(SellerViewListener viewListener) {
        this.mViewListener = viewListener;
    }

    @Override
    public void initView() {
        super.initView();

        vCallTopLayout = findViewById(R.id.vCallTopLayout);
        vCallToAvatar = findViewById(R.id.vCallToAvatar);
        vCallToName = findViewById(R.id.vCallToName);
        vCallTips = findViewById(R.id.vCallTips);

        vCalledTopLayout = findViewById(R.id.vCalledTopLayout);
        vCalledAvatar = findViewById(R.id.vCalledAvatar);
        vCalledName = findViewById(R.id.vCalledName);
        vCalledCopyWriting = findViewById(R.id.vCalledCopyWriting);

        vControlPanel = findViewById(R.id.vControlPanel);
        vMuteIcon = findViewById(R.id.vMuteIcon);
        vMuteText = findViewById(R.id.vMuteText);
        vSwitchCameraIcon = findViewById(R.id.vSwitchCameraIcon);
        vSwitchCameraText = findViewById(R.id.vSwitchCameraText);


        vBeforeAnswerLayout = findViewById(R.id.vBeforeAnswerLayout);
        vRefuseLayout = findViewById(R.id.vRefuseLayout);
        vRefuseIcon = findViewById(R.id.vRefuseIcon);
        vRefuseText = findViewById(R.id.vRefuseText);
        vAnswerLayout = findViewById(R.id.vAnswerLayout);
        vAnswerIcon = findViewById(R.id.vAnswerIcon);
        vAnswerText = findViewById(R.id.vAnswerText);
    }

    @Override
    public void initViewListener() {
        Logger.i(TAG + "::TEST initViewListener");
        // Listener fields are copied onto the views here, so setAudioMuteListener,
        // setLeaveChannelListener and setAnswerListener must be called before initManual; values
        // set later are not picked up.
        vMuteIcon.setOnClickListener(mAudioMuteListener);

        vSwitchCameraIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mViewListener != null) {
                    mViewListener.switchCamera(view.isSelected());
                }
            }
        });

        // The whole refuse row takes the click, not only its icon. It acts as cancel for the
        // caller and refuse for the callee, because showBottomCallUi and showBottomCalledUi
        // relabel it.
        vRefuseLayout.setOnClickListener(mLeaveChannelListener);
        vAnswerLayout.setOnClickListener(mAnswerListener);

        //切换摄像头期间禁用按钮，直到switchCameraUi恢复
        vSwitchCameraIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Sends the camera state last given to switchCameraUi, read from the icon's
                // selected flag.
                vSwitchCameraIcon.setEnabled(false);
                if (mViewListener != null) {
                    mViewListener.switchCamera(vSwitchCameraIcon.isSelected());
                }
            }
        });
    }

    /**
     *
     * Seller呼叫方
     */

    @Override
    public void showCallUi() {
        Logger.i(TAG + "::TEST showCallUi");
        vCallTopLayout.setVisibility(View.VISIBLE);
        vCalledTopLayout.setVisibility(View.GONE);

        // Both header variants show mToUser, so it must be set before initManual whichever role
        // the current user has.
        ImageLoader.getInstance().load(mToUser.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .resize(vCallToAvatar.getWidth(), vCallToAvatar.getHeight())
                .into(vCallToAvatar);
        vCallToName.setText(mToUser.getDisplayName());
        showBottomCallUi();
    }

    private void showBottomCallUi() {
        Logger.i(TAG + "::TEST showBottomCallUi");
        vBeforeAnswerLayout.setVisibility(View.VISIBLE);
        vRefuseLayout.setVisibility(View.VISIBLE);
        // Caller layout: the row is labelled as cancel and the answer row is hidden, since the
        // caller cannot answer its own call.
        vRefuseText.setText(getResources().getString(R.string.cancel_action));
        vAnswerLayout.setVisibility(View.GONE);
    }

    private void showBottomCalledUi() {
        Logger.i(TAG + "::TEST showBottomCalledUi");
        vBeforeAnswerLayout.setVisibility(View.VISIBLE);
        vRefuseLayout.setVisibility(View.VISIBLE);
        // Callee layout: the same row reads as refuse, next to a visible answer row.
        vRefuseText.setText(getResources().getString(R.string.refuse_action));
        vAnswerLayout.setVisibility(View.VISIBLE);
    }

    /**
     *
     * Seller被呼叫
     */

    @Override
    public void showCalledUi() {
        Logger.i(TAG + "::TEST showCalledUi");
        vCallTopLayout.setVisibility(View.GONE);
        vCalledTopLayout.setVisibility(View.VISIBLE);
        vCalledName.setText(mToUser.getDisplayName());
        ImageLoader.getInstance().load(mToUser.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .resize(vCalledAvatar.getWidth(), vCalledAvatar.getHeight())
                .into(vCalledAvatar);
        showBottomCalledUi();
    }

    /**
     *
     * Seller接听
     */
    @Override
    public void showAnsweredUi() {
        Logger.i(TAG + "::TEST showAnsweredUi");
        vCallTopLayout.setVisibility(View.GONE);
        vCalledTopLayout.setVisibility(View.GONE);
        // Hiding vBeforeAnswerLayout removes the cancel/refuse and answer buttons in one step.
        vBeforeAnswerLayout.setVisibility(View.GONE);

        vControlPanel.setVisibility(View.VISIBLE);
    }

    /**
     *
     * 通话过程相关操作
     */

    @Override
    public void switchAudioMuteUi(boolean isEnable,boolean isMute) {
        // When isEnable is false the selected state is left as it was, but the icon is re-enabled
        // either way. For example, (true, true) marks both icon and text selected, while (false,
        // true) only re-enables the icon.
        if (isEnable) {
            processIconState(vMuteIcon, isMute);
            processTextState(vMuteText, isMute);
        }
        vMuteIcon.setEnabled(true);
    }

    /**
     * 更新摄像头切换按钮状态
     */
    public void switchCameraUi(boolean isCameraOpen) {
        // Icon and text both take the camera state as their selected flag, which the click handler
        // later sends back to the listener. Re-enabling the icon here ends the lock set on click.
        processIconState(vSwitchCameraIcon, isCameraOpen);
        processTextState(vSwitchCameraText, isCameraOpen);
        vSwitchCameraIcon.setEnabled(true);
    }

    @Override
    public View getControlPanel() {
        return vControlPanel;
    }

    public View getSwitchCamearIcon() {
        return vSwitchCameraIcon;
    }

    /**
     * Assigned only through setViewListener. While it is null, a camera click only disables the
     * icon.
     */
    private SellerViewListener mViewListener;

    public interface SellerViewListener {
        void switchCamera(boolean isOpen);
    }
}
