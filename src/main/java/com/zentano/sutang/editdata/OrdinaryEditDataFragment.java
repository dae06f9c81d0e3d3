/*
 * Shows the signed-in user's avatar and nickname and lets the user change either. Tapping the
 * avatar opens a single-photo picker with cropping. The result comes back through
 * onActivityResult, is resolved to a file path and is handed to the host activity through
 * OnDataChangedListener. The host later calls onAvatarModifySuccess with an image URL to redraw
 * it. Tapping the nickname opens the nickname screen, and every onResume rereads the current user,
 * so the shown values follow whatever the user manager holds at that moment.
 */
package com.zentano.sutang.editdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.text.setnickname.SetNicknameActivity;

import java.util.List;

public class OrdinaryEditDataFragment extends BaseUiFragment {
    /**
     * Tags the picker request so onActivityResult can recognise its result; results under any
     * other code are ignored there.
     */
    private static final int REQUEST_CODE_AVATAR = 0x136;

    private TextView vAvatar;
    private ImageView vAvatarImg;
    private TextView vNickname;
    private TextView vNicknameValue;

    /**
     * Holds the path resolved from the latest pick. It is overwritten on every pick, including
     * with an empty value when resolution fails.
     */
    private String mAvatarPath;
    /**
     * Display name read in initUserData and passed to the nickname screen as its starting value;
     * it stays null until a resume finds a current user.
     */
    private String mNickname;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so every use checks for null.
     */
    private OnDataChangedListener mListener;

    public OrdinaryEditDataFragment() {
        // Required empty public constructor
    }

    public static OrdinaryEditDataFragment newInstance() {
        // The arguments bundle is empty; nothing is read back from it.
        OrdinaryEditDataFragment fragment = new OrdinaryEditDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ordinary_edit_data;
    }

    @Override
    protected void initViewListener(View viewBase) {
        super.initViewListener(viewBase);

        vAvatar.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Allows one photo only, with cropping on; the pick returns through
                // onActivityResult under REQUEST_CODE_AVATAR.
                PhotoPicker.from(OrdinaryEditDataFragment.this)
                        .selectPhoto()//
                        .cropImage(true)//
                        .maxSelectable(1)//
                        .mulitySelect(false)//
                        .start(REQUEST_CODE_AVATAR);
            }
        });

        vNickname.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Started without a request code; the new name shows up because onResume reruns
                // initUserData on return.
                startActivity(SetNicknameActivity.newIntent(mActivity, mNickname));
            }
        });
    }

    @Override
    protected void loadData() {
    }

    private void initUserData() {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        // With no current user the views keep whatever they already show.
        if (user == null) return;
        // Loads the stored avatar at 56dp square and shows the placeholder both while loading and
        // when loading fails.
        ImageLoader.getInstance().load(user.avatar)
                .resize(ScreenUtils.dp2Px(56), ScreenUtils.dp2Px(56))
                .placeholder(R.drawable.common_avatar_placeholder)
                .error(R.drawable.common_avatar_placeholder)
                .into(vAvatarImg);

        mNickname = user.getDisplayName();
        vNicknameValue.setText(mNickname);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnDataChangedListener; attaching to any other context throws at
        // once.
        if (context instanceof OnDataChangedListener) {
            mListener = (OnDataChangedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the screen refreshes after coming back from
        // the nickname or picker screens.
        initUserData();
    }

    @Override
    protected void initContentView(View layoutView) {
        super.initContentView(layoutView);
        // These views must be bound before the click listeners or initUserData touch them.
        vAvatar = layoutView.findViewById(R.id.vAvatar);
        vAvatarImg = layoutView.findViewById(R.id.vAvatarImg);
        vNickname = layoutView.findViewById(R.id.vNickname);
        vNicknameValue = layoutView.findViewById(R.id.vNicknameValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the request code is even checked.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_AVATAR) {
            onAvatarSelected(data);
        }
    }

    private void onAvatarSelected(Intent data) {
        if (null == data) {
            return;
        }
        // Only the first Uri is used, since the picker was limited to one photo.
        List<Uri> mSelected = PhotoPicker.obtainResult(data);
        if (mSelected == null || mSelected.size() == 0) {
            ToastUtils.toastError("图片解析出错");
            return;
        }

        // Converts the picked Uri to a file path; an empty result gets the same error toast as an
        // empty selection.
        mAvatarPath = BitmapUtils.getPathByUri(mActivity, mSelected.get(0));
        if (TextUtils.isEmpty(mAvatarPath)) {
            ToastUtils.toastError("图片解析出错");
            return;
        }

        // Nothing is uploaded or redrawn here; the new image appears only when
        // onAvatarModifySuccess is called with its URL.
        if (mListener != null) {
            mListener.onAvatarSelected(mAvatarPath);
        }
    }

    /**
     * Redraws the avatar from the given URL with the same 56dp size and placeholder as
     * initUserData; the user manager's stored user is not changed here.
     */
    public void onAvatarModifySuccess(String avatarUrl) {
        ImageLoader.getInstance().load(avatarUrl)
                .resize(ScreenUtils.dp2Px(56), ScreenUtils.dp2Px(56))
                .placeholder(R.drawable.common_avatar_placeholder)
                .error(R.drawable.common_avatar_placeholder)
                .into(vAvatarImg);

    }
}
