/*
 * Shows and edits a seller's profile fields, each as a row whose value text reflects what is
 * published, still under review, rejected or missing. On each resume the presenter fetches the
 * seller detail and calls updateSellerDetail; for reviewed fields a pending change replaces the
 * published value, and the results are cached in fields that the click handlers later pass to edit
 * screens. Location, birthday, height and weight use lazily built picker dialogs whose submit
 * callbacks call presenter update methods. Age and avatar changes go through the host activity's
 * OnDataChangedListener rather than the presenter, and the avatar row is refreshed when the host
 * calls onAvatarUpdateSuccess.
 */
package com.zentano.sutang.editdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.location.ILocation;
import com.zentano.pccommon.location.LocationHelper;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CityDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuikit.widget.pickerview.listener.OnSubmitListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ApplyEntity;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.SellerDetailEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.label.UpdateLabelsActivity;
import com.zentano.sutang.editdata.photo.ModifyPhotoActivity;
import com.zentano.sutang.editdata.text.greetmsg.GreetMsgActivity;
import com.zentano.sutang.editdata.text.setnickname.SetNicknameActivity;
import com.zentano.sutang.editdata.text.setsignature.SetSignatureActivity;
import com.zentano.sutang.editdata.video.ModifyMulityVideosActivity;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.view.bottomdialog.AgeDialog;

import java.util.List;

/**
 * Acts as both the fragment and the view for SellerEditDataPresenter; createView returns this
 * instance, so presenter callbacks such as onGetCitiesSuccess land directly on these methods.
 */
public class SellerEditDataFragment extends BasePresenterFragment<SellerEditDataPresenter, SellerEditDataContract.IEditDataView> implements SellerEditDataContract.IEditDataView {

    /**
     * Request code for the photo picker; onActivityResult handles this code and no other.
     */
    private static final int REQUEST_CODE_AVATAR = 310;
    private static final int REQUEST_CODE_USERLABEL = 317;

    /**
     * Host activity, set in onAttach and cleared in onDetach; callers check it for null because
     * dialog callbacks can fire after detach.
     */
    private OnDataChangedListener mListener;
    /**
     * File path resolved from the picked image, handed to the host activity for upload.
     */
    private String mAvatarPath;
    /**
     * The avatar, name, signature and greeting values that are shown; initUserData fills them with
     * pending content when a change is under review, and the edit screens receive these values.
     */
    private String avatar;
    private String name;
    private String signature;
    private String greeting;
    /**
     * Longest signature or greeting prefix shown before "..." is appended; for example "abcdefgh"
     * is shown as "abcdef...".
     */
    private int mMaxTextLength = 6;

    /**
     * Photo and video lists that are shown, pending content included; they are passed unchanged to
     * the photo and video edit screens.
     */
    private List<UserPhotoEntity> photoList;
    private List<UserVideoEntity> videoList;
    /**
     * Picker dialogs built on first use by their getters and reused afterwards, so data set on
     * them once persists across clicks.
     */
    private CityDialog<CityBean> mCityDialog;
    private CityDialog<CityBean> mBirthdayDialog;
    private CityDialog<CityBean> mHeightDialog;
    private CityDialog<CityBean> mWeightDialog;

    /**
     * Requested only when the profile has no province, so the device location can preselect a
     * city.
     */
    private String[] mLocationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Each row pairs a clickable label view with a value view; the value views use
     * setSelected(true) to mark a field that still needs input.
     */
    private TextView vAvatar;
    private TextView vAvatarValue;
    private ImageView vAvatarImg;
    private TextView vNickname;
    private TextView vNicknameValue;
    private TextView vSignature;
    private TextView vSignatureValue;
    private TextView vAge;
    private TextView vAgeValue;
    private TextView vLocation;
    private TextView vLocationValue;
    private TextView vBirthday;
    private TextView vBirthdayValue;
    private TextView vHeight;
    private TextView vHeightValue;
    private TextView vWeight;
    private TextView vWeightValue;
    private TextView vUserLabel;
    private TextView vUserLabelValue;
    private TextView vGreeting;
    private TextView vGreetingValue;
    private TextView vVideo;
    private TextView vVideoValue;
    private TextView vPhoto;
    private TextView vPhotoValue;

    /**
     * Builds the fragment with an empty arguments bundle; no parameters are read from it.
     */
    public static SellerEditDataFragment newInstance() {
        SellerEditDataFragment fragment = new SellerEditDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected SellerEditDataPresenter initPresenter() {
        return new SellerEditDataPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the rows after returning from any of the edit
        // activities started below.
        if (presenter != null) presenter.getSellerDetail();
    }

    /**
     * A null detail falls back to the locally cached current user with no review data, so every
     * field is then shown as approved.
     */
    @Override
    public void updateSellerDetail(SellerDetailEntity data) {
        if (data == null) initUserData(PcUserManager.getInstance().getCurrentUser(), null);
        else initUserData(data.user, data.apply);
    }

    /**
     * Does nothing if no user is available; otherwise it resolves each reviewed field to its
     * published or pending value, caches it, then renders every row.
     */
    private void initUserData(UserEntity userEntity, ApplyEntity applyEntity) {
        if (userEntity == null) return;

        avatar = userEntity.avatar;
        name = userEntity.getDisplayName();
        signature = userEntity.signature;
        greeting = userEntity.greeting;
        photoList = userEntity.detailPhotoList;
        videoList = userEntity.userVideos;

        // Every field defaults to the approved state, so without review data the published values
        // are shown plainly.
        int avatarState = IEntityUtils.APPLY_STATE_PASS;
        int nameState = IEntityUtils.APPLY_STATE_PASS;
        int signatureState = IEntityUtils.APPLY_STATE_PASS;
        int greetingState = IEntityUtils.APPLY_STATE_PASS;
        int photosState = IEntityUtils.APPLY_STATE_PASS;
        int videoState = IEntityUtils.APPLY_STATE_PASS;
        // When review data is present, each of its six entries is read without a null check, so
        // every one of them must be non-null.
        if (applyEntity != null) {
            avatarState = applyEntity.avatar.state;
            nameState = applyEntity.nickname.state;
            signatureState = applyEntity.signature.state;
            greetingState = applyEntity.greetings.state;
            photosState = applyEntity.photos.state;
            videoState = applyEntity.videos.state;
        }

        // state 0: the change is still under review, so show the pending content
        if (avatarState == IEntityUtils.APPLY_STATE_APPLYING) avatar = applyEntity.avatar.content;
        if (nameState == IEntityUtils.APPLY_STATE_APPLYING) name = applyEntity.nickname.content;
        if (signatureState == IEntityUtils.APPLY_STATE_APPLYING) signature = applyEntity.signature.content;
        if (greetingState == IEntityUtils.APPLY_STATE_APPLYING) greeting = applyEntity.greetings.content;
        if (photosState == IEntityUtils.APPLY_STATE_APPLYING) photoList = applyEntity.photos.content;
        if (videoState == IEntityUtils.APPLY_STATE_APPLYING) videoList = applyEntity.videos.content;

        // The cached fields are assigned before rendering so that the click handlers pass the same
        // values the rows display.
        onAvatarUpdateSuccess(avatar, avatarState);
        onNicknameChagned(name, nameState);
        onSignatureChanged(signature, signatureState);
        onLocationChanged(userEntity.province, userEntity.city);
        onAgeChagned(userEntity.age);
        onBirthdayChanged(userEntity.birth);
        onHeightChanged(userEntity.height);
        onWeightChanged(userEntity.weight);
        onLabelsChanged(userEntity.labelList);
        onGreetMsgChagned(greeting, greetingState);
        onPhotosChanged(photoList, photosState);
        onVideosChanged(videoList, videoState);
    }


    /**
     * An empty or null list shows the add hint with count 0 out of 12; otherwise, for example 3
     * photos are formatted with 3 and 12 and styled by review state.
     */
    private void onPhotosChanged(List<UserPhotoEntity> photos, int state) {
        if (photos == null || photos.isEmpty()) {
            vPhotoValue.setText(getString(R.string.please_add_count, 0, 12));
            vPhotoValue.setSelected(true);
        } else {
            processState(vPhotoValue, getString(R.string.process_count, photos.size(), 12), state);
        }
    }

    /**
     * Same as the photo row, but with a maximum of 6 in both the empty hint and the count text.
     */
    private void onVideosChanged(List<UserVideoEntity> videoList, int state) {
        if (videoList == null || videoList.isEmpty()) {
            vVideoValue.setText(getString(R.string.please_add_count, 0, 6));
            vVideoValue.setSelected(true);
        } else {
            processState(vVideoValue, getString(R.string.process_count, videoList.size(), 6), state);
        }
    }

    /**
     * A null signature leaves the row untouched, while an empty one shows the introduce-yourself
     * prompt marked as missing.
     */
    private void onSignatureChanged(String signature, int state) {
        if (signature == null) {
            return;
        }
        CharSequence result = signature;
        if (TextUtils.isEmpty(signature)) {
            vSignatureValue.setText(R.string.introduce_yourself);
            vSignatureValue.setSelected(true);
        } else {
            // Longer text is cut to mMaxTextLength characters before styling, so the review hint
            // in the applying state is appended to the shortened text.
            if (signature.length() > mMaxTextLength) {
                result = signature.substring(0, mMaxTextLength) + "...";
            }
            processState(vSignatureValue, result, state);
        }
    }

    /**
     * The host activity must implement OnDataChangedListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDataChangedListener) {
            mListener = (OnDataChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_edit_seller_detail_info;
    }

    @Override
    protected void initContentView(View contentView) {
        super.initContentView(contentView);
        vAvatar = (TextView) contentView.findViewById(R.id.vAvatar);
        vAvatarValue = (TextView) contentView.findViewById(R.id.vAvatarValue);
        vAvatarImg = (ImageView) contentView.findViewById(R.id.vAvatarImg);
        vNickname = (TextView) contentView.findViewById(R.id.vNickname);
        vNicknameValue = (TextView) contentView.findViewById(R.id.vNicknameValue);
        vSignature = (TextView) contentView.findViewById(R.id.vSignature);
        vSignatureValue = (TextView) contentView.findViewById(R.id.vSignatureValue);
        vAge = (TextView) contentView.findViewById(R.id.vAge);
        vAgeValue = (TextView) contentView.findViewById(R.id.vAgeValue);
        vLocation = (TextView) contentView.findViewById(R.id.vLocation);
        vLocationValue = (TextView) contentView.findViewById(R.id.vLocationValue);
        vBirthday = (TextView) contentView.findViewById(R.id.vBirthday);
        vBirthdayValue = (TextView) contentView.findViewById(R.id.vBirthdayValue);
        vHeight = (TextView) contentView.findViewById(R.id.vHeight);
        vHeightValue = (TextView) contentView.findViewById(R.id.vHeightValue);
        vWeight = (TextView) contentView.findViewById(R.id.vWeight);
        vWeightValue = (TextView) contentView.findViewById(R.id.vWeightValue);
        vUserLabel = (TextView) contentView.findViewById(R.id.vUserLabel);
        vUserLabelValue = (TextView) contentView.findViewById(R.id.vUserLabelValue);
        vGreeting = (TextView) contentView.findViewById((R.id.vGreeting));
        vGreetingValue = (TextView) contentView.findViewById(R.id.vGreetingValue);
        vVideo = (TextView) contentView.findViewById(R.id.vVideo);
        vVideoValue = (TextView) contentView.findViewById(R.id.vVideoValue);
        vPhoto = (TextView) contentView.findViewById(R.id.vPhoto);
        vPhotoValue = (TextView) contentView.findViewById(R.id.vPhotoValue);
    }

    /**
     * Wires each row's label view to its editor; most handlers return early when mActivity is
     * null, because they need it to start screens or show dialogs.
     */
    @Override
    protected void initViewListener(View viewRoot) {
        super.initViewListener(viewRoot);
        vAvatar.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) return;
                // Opens the picker for exactly one photo with cropping; the result comes back
                // through onActivityResult with REQUEST_CODE_AVATAR.
                PhotoPicker.from(SellerEditDataFragment.this)
                        .selectPhoto()
                        .cropImage(true)
                        .mulitySelect(false)
                        .maxSelectable(1)
                        .start(REQUEST_CODE_AVATAR);
            }
        });

        vNickname.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                startActivity(SetNicknameActivity.newIntent(mActivity, name));
            }
        });

        vSignature.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) return;
                SetSignatureActivity.start(mActivity, SellerEditDataFragment.this.signature);
            }
        });

        vAge.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAgeDialog();
            }
        });

        vLocation.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                // Cities are loaded only once; if the dialog has no data yet, a progress dialog is
                // shown and getCities(true) leads to onGetCitiesSuccess, which then calls
                // checkLocationDialog.
                if (getCityDialog().loadedData()) checkLocationDialog();
                else if (presenter != null) {
                    DialogMaker.showProgressDialog(mActivity, "", 7000L, null);
                    presenter.getCities(true);
                }
            }
        });

        vBirthday.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Birthday, height, weight and labels are preset from the cached current user
                // rather than from the fetched detail; with no cached user the click does nothing.
                if (mActivity == null) return;
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity == null) return;
                String month = null;
                String day = null;
                // Splits the stored birth text at its first "月", keeping that character in the
                // month part: "X月Y" gives month "X月" and day "Y". If the character is missing or
                // at index 0, both stay null.
                if (!TextUtils.isEmpty(userEntity.birth)) {
                    int index = userEntity.birth.indexOf("月");
                    if (index > 0 && index < userEntity.birth.length()) {
                        month = userEntity.birth.substring(0, index + 1);
                        day = userEntity.birth.substring(index + 1);
                    }
                }
                getBirthdayDialog().show(mActivity.getSupportFragmentManager(), "birthday", month, day);
            }
        });

        vHeight.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity == null) return;
                // Splits the height into a leading column and a remainder for the picker: for
                // example 175 gives "1" and "75", and 210 gives "2" and "10". A height of zero or
                // less keeps the preset "1" and "65".
                String value1 = "1";
                String value2 = "65";
                if (userEntity.height > 200) {
                    value1 = "2";
                    value2 = (userEntity.height - 200) + "";
                } else if (userEntity.height > 100) {
                    value1 = "1";
                    value2 = (userEntity.height - 100) + "";
                } else if (userEntity.height > 0) {
                    value1 = "1";
                    value2 = userEntity.height + "";
                }
                getHeightDialog().show(mActivity.getSupportFragmentManager(), "height", value1, value2);
            }
        });

        vWeight.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity == null) return;
                // Same split for weight, except that weights from 1 to 100 use "0" as the leading
                // column; for example 60 gives "0" and "60". Zero or less keeps the preset "0" and
                // "45".
                String value1 = "0";
                String value2 = "45";
                if (userEntity.weight > 200) {
                    value1 = "2";
                    value2 = (userEntity.weight - 200) + "";
                } else if (userEntity.weight > 100) {
                    value1 = "1";
                    value2 = (userEntity.weight - 100) + "";
                } else if (userEntity.weight > 0) {
                    value1 = "0";
                    value2 = userEntity.weight + "";
                }
                getWeightDialog().show(mActivity.getSupportFragmentManager(), "weight", value1, value2);
            }
        });

        vUserLabel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity == null) return;
                // The label editor receives the cached user's label list, not any list from the
                // fetched detail.
                startActivity(UpdateLabelsActivity.newIntent(mActivity, userEntity.labelList));
            }
        });

        vGreeting.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActivity == null) return;
                GreetMsgActivity.start(mActivity, greeting);
            }
        });

        vAge.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) return;
                showAgeDialog();
            }
        });

        vPhoto.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) return;
                ModifyPhotoActivity.start(mActivity, photoList);
            }
        });

        vVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) return;
                startActivity(ModifyMulityVideosActivity.newIntent(mActivity, videoList));
            }
        });
    }


    /**
     * The selection updates the age row directly and notifies the host; the dialog is shown only
     * when a cached user exists, preset to that user's age.
     */
    private void showAgeDialog() {
        AgeDialog dialog = new AgeDialog();
        dialog.setCallback(new AgeDialog.Callback() {
            @Override
            public void onAgeSelected(int age) {
                // The row text changes only for a positive age, but the listener is notified for
                // any selected value.
                if (age > 0) vAgeValue.setText(age + " 岁");
                if (mListener != null) mListener.onAgeChanged(age);
            }
        });
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity != null) dialog.show(getFragmentManager(), "showAgeDialog", userEntity.age);
    }

    /**
     * Province is required on submit; a null second column sends an empty city, so the picker can
     * save a province on its own.
     */
    private CityDialog<CityBean> getCityDialog() {
        if (mCityDialog == null) {
            mCityDialog = new CityDialog.Builder(mActivity)
                    .setSubmitListener(new OnSubmitListener<CityBean>() {
                        @Override
                        public void onSubmit(CityBean item1, CityBean item2, CityBean item3) {
                            if (presenter == null) return;
                            if (item1 == null) return;
                            if (item2 == null) presenter.updateLocation(item1.name, "");
                            else presenter.updateLocation(item1.name, item2.name);
                        }
                    })
                    .create();
        }
        return mCityDialog;
    }

    /**
     * Submits the month and day names joined together, the same shape that the birthday click
     * handler splits at "月".
     */
    private CityDialog<CityBean> getBirthdayDialog() {
        if (mBirthdayDialog == null) {
            mBirthdayDialog = new CityDialog.Builder(mActivity)
                    .setSubmitListener(new OnSubmitListener<CityBean>() {
                        @Override
                        public void onSubmit(CityBean item1, CityBean item2, CityBean item3) {
                            if (presenter == null) return;
                            if (item1 == null || item2 == null) return;
                            presenter.updateBirthday(item1.name + item2.name);
                        }
                    })
                    .create();
            // The month and day lists are set once, at creation, and are reused for every later
            // show.
            mBirthdayDialog.setDatas(SkillAuditDataHelper.getMonths(), SkillAuditDataHelper.getDays());
        }
        return mBirthdayDialog;
    }

    /**
     * Three independent columns: leading digit, remainder and a unit list holding "cm".
     */
    private CityDialog<CityBean> getHeightDialog() {
        if (mHeightDialog == null) {
            mHeightDialog = new CityDialog.Builder(mActivity)
                    .setSubmitListener(new OnSubmitListener<CityBean>() {
                        @Override
                        public void onSubmit(CityBean item1, CityBean item2, CityBean item3) {
                            if (presenter == null) return;
                            // All three selections must exist, but only the first two form the
                            // number; for example "1" and "75" parse to 175.
                            if (item1 == null || item2 == null || item3 == null) return;
                            int height = Integer.parseInt(item1.name + item2.name);
                            presenter.updateHeight(height);
                        }
                    })
                    .create();
            mHeightDialog.setRelated(false, false, false);
            mHeightDialog.setDatas(
                    SkillAuditDataHelper.getList1(SkillAuditDataHelper.HEIGHT_ARRAY_1),
                    SkillAuditDataHelper.getList2(SkillAuditDataHelper.HEIGHT_ARRAY_2),
                    SkillAuditDataHelper.getList3("cm")
            );
        }
        return mHeightDialog;
    }

    /**
     * Same layout as the height picker, with weight lists and a "KG" unit column.
     */
    private CityDialog<CityBean> getWeightDialog() {
        if (mWeightDialog == null) {
            mWeightDialog = new CityDialog.Builder(mActivity)
                    .setSubmitListener(new OnSubmitListener<CityBean>() {
                        @Override
                        public void onSubmit(CityBean item1, CityBean item2, CityBean item3) {
                            if (presenter == null) return;
                            if (item1 == null || item2 == null) return;
                            int weight = Integer.parseInt(item1.name + item2.name);
                            // Joins and parses the first two columns, for example "0" and "60"
                            // into 60; a non-positive result is not sent.
                            if (weight > 0) presenter.updateWeight(weight);
                        }
                    })
                    .create();
            mWeightDialog.setRelated(false, false, false);
            mWeightDialog.setDatas(
                    SkillAuditDataHelper.getList1(SkillAuditDataHelper.WEIGHT_ARRAY_1),
                    SkillAuditDataHelper.getList2(SkillAuditDataHelper.WEIGHT_ARRAY_2),
                    SkillAuditDataHelper.getList3("KG")
            );
        }
        return mWeightDialog;
    }

    /**
     * Opens the city picker at the profile's province and city when a province is stored;
     * otherwise it tries device location first. Without a cached user nothing happens.
     */
    private void checkLocationDialog() {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) return;
        if (!TextUtils.isEmpty(userEntity.province)) {
            showLocationDialog(userEntity.province, userEntity.city);
            return;
        }

        // Granted permissions trigger a location lookup that preselects the found city; denied
        // permissions open the picker with nothing preselected.
        PermissionsUtil.getInstance().checkPermissions(this, mLocationPermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                // Avoids stacking a second progress dialog on the one the location click may
                // already be showing.
                if (!DialogMaker.isShowing()) {
                    DialogMaker.showProgressDialog(mActivity, "", 7000L, null);
                }
                LocationHelper.getInstance().requestCity(mActivity, new ILocation.CityCallback() {
                    @Override
                    public void onSuccess(String province, String city) {
                        // If the fragment lost its activity while locating, the progress dialog is
                        // closed and no picker is opened.
                        if (mActivity == null) {
                            DialogMaker.dismissProgressDialog();
                            return;
                        }
                        showLocationDialog(province, city);
                    }
                });
            }

            @Override
            public void forbidPermissions(List<String> permissions) {
                showLocationDialog("", "");
            }
        });

    }

    /**
     * Forwards results to PermissionsUtil so that the callbacks registered in checkLocationDialog
     * are invoked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Dismisses whichever progress dialog the loading or locating step left open before showing
     * the picker.
     */
    private void showLocationDialog(String province, String city) {
        DialogMaker.dismissProgressDialog();
        getCityDialog().show(mActivity.getSupportFragmentManager(), "showLocationDialog", province, city);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_AVATAR:
                onAvatarSelected(data);
                break;
        }
    }

    /**
     * Rejects an empty picker result or a URI that cannot be turned into a file path, showing an
     * error toast in either case.
     */
    private void onAvatarSelected(Intent data) {
        if (data == null) return;
        List<Uri> uris = PhotoPicker.obtainResult(data);
        if (uris == null || uris.size() == 0) {
            ToastUtils.toastError("图片解析出错");
            return;
        }
        mAvatarPath = BitmapUtils.getPathByUri(mActivity, uris.get(0));
        if (TextUtils.isEmpty(mAvatarPath)) {
            ToastUtils.toastError("图片解析出错");
            return;
        }
        // The fragment does not upload the avatar itself; the host receives the path, and the row
        // changes only when onAvatarUpdateSuccess is called.
        if (mListener != null) mListener.onAvatarSelected(mAvatarPath);
    }

    /**
     * Public so the host can refresh the avatar row after an upload; an empty URL shows the upload
     * prompt marked as missing instead of an image.
     */
    public void onAvatarUpdateSuccess(String avatar, int state) {
        if (!TextUtils.isEmpty(avatar)) {
            String value = "";
            // The row has no text value, so under review a single space is passed, giving the
            // highlighted value span one character before the review hint.
            if (state == IEntityUtils.APPLY_STATE_APPLYING) value = " ";

            processState(vAvatarValue, value, state);
            ImageLoader.getInstance().load(avatar)
                    .resize(ScreenUtils.dp2Px(30.0F), ScreenUtils.dp2Px(30.0F))
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .error(R.drawable.common_avatar_placeholder)
                    .into(vAvatarImg);
        } else {
            vAvatarValue.setText(R.string.upload_please);
            vAvatarValue.setTextColor(getResources().getColor(R.color.seletctor_btn_withdraw_text));
            vAvatarValue.setSelected(true);
        }
    }

    // state 0: under review, 2: rejected, anything else: approved
    private void processState(TextView vValue, CharSequence value, int state) {
        switch (state) {
            case IEntityUtils.APPLY_STATE_APPLYING:
                applying(vValue, value);
                break;
            case IEntityUtils.APPLY_STATE_FAIL:
                applyFail(vValue);
                break;
            default:
                vValue.setText(value);
                vValue.setTextColor(getResources().getColor(R.color.seletctor_btn_withdraw_text));
                // Only the approved branch clears the missing mark; the applying and rejected
                // branches leave the selected state as it was.
                vValue.setSelected(false);
                break;
        }
    }

    /**
     * A rejected field shows only the failure hint, in the error color, and the pending value is
     * dropped.
     */
    private void applyFail(TextView vValue) {
        vValue.setTextColor(getResources().getColor(R.color.sutang_error_text_color));
        vValue.setText(R.string.tips_apply_state_fail);
    }

    /**
     * Joins the value and the review hint into one string and colors each part separately.
     */
    private void applying(TextView vValue, CharSequence value) {
        String applyingHint = getString(R.string.tips_apply_state_applying);
        SpannableString s = new SpannableString(value + applyingHint);

        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_1_20));
        ForegroundColorSpan span2 = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_5));

        // The first span covers the value and the second covers the hint: for value "abc" with a
        // hint of length n, they cover 0 to 3 and 3 to 3 + n.
        s.setSpan(span1, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(span2, s.length() - applyingHint.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        vValue.setText(s);
    }

    /**
     * Public like the avatar method; an empty nickname shows the upload prompt instead of being
     * styled by review state.
     */
    public void onNicknameChagned(String nickname, int state) {
        if (!TextUtils.isEmpty(nickname)) {
            processState(vNicknameValue, nickname, state);
        } else {
            vNicknameValue.setText(R.string.upload_please);
            vNicknameValue.setSelected(true);
        }
    }

    @Override
    public void onAgeChagned(int age) {
        // AGE_NONE is the only value treated as missing, so zero or negative ages that differ from
        // it are still shown as a number.
        if (age != IEntityUtils.AGE_NONE) {
            vAgeValue.setText(age + "岁");
            vAgeValue.setSelected(false);
        } else {
            vAgeValue.setText(R.string.please_add);
            vAgeValue.setSelected(true);
        }
    }

    @Override
    public void onBirthdayChanged(String birth) {
        if (!TextUtils.isEmpty(birth)) {
            vBirthdayValue.setText(birth);
            vBirthdayValue.setSelected(false);
        } else {
            vBirthdayValue.setText(R.string.please_add);
            vBirthdayValue.setSelected(true);
        }
    }

    /**
     * Any height of zero or less counts as missing, and likewise for weight below.
     */
    @Override
    public void onHeightChanged(int height) {
        if (height > 0) {
            vHeightValue.setText(height + "cm");
            vHeightValue.setSelected(false);
        } else {
            vHeightValue.setText(R.string.please_add);
            vHeightValue.setSelected(true);
        }
    }

    @Override
    public void onWeightChanged(int weight) {
        if (weight > 0) {
            vWeightValue.setText(weight + "KG");
            vWeightValue.setSelected(false);
        } else {
            vWeightValue.setText(R.string.please_add);
            vWeightValue.setSelected(true);
        }
    }

    /**
     * Joins province and city when both are present and falls back to whichever one exists, for
     * example a city alone if the province is empty.
     */
    @Override
    public void onLocationChanged(String province, String city) {
        boolean flagProvine = !TextUtils.isEmpty(province);
        boolean flagCity = !TextUtils.isEmpty(city);

        if (flagProvine || flagCity) {
            String location = "";
            if (flagProvine && flagCity) location = province + city;
            else if (flagProvine) location = province;
            else location = city;

            vLocationValue.setText(location);
            vLocationValue.setSelected(false);
        } else {
            vLocationValue.setText(R.string.please_add);
            vLocationValue.setSelected(true);
        }
    }

    /**
     * Shows only whether any labels exist, not how many or which.
     */
    @Override
    public void onLabelsChanged(List<LabelEntity> labels) {
        if (labels != null && !labels.isEmpty()) {
            vUserLabelValue.setText(R.string.added);
            vUserLabelValue.setSelected(false);
        } else {
            vUserLabelValue.setText(R.string.please_add);
            vUserLabelValue.setSelected(true);
        }
    }

    /**
     * Unlike the signature row, null and empty greetings both show the add hint.
     */
    public void onGreetMsgChagned(String greeting, int state) {
        if (!TextUtils.isEmpty(greeting)) {
            CharSequence result = greeting;
            if (greeting.length() > mMaxTextLength) {
                result = greeting.substring(0, mMaxTextLength) + "...";
            }
            processState(vGreetingValue, result, state);
        } else {
            vGreetingValue.setText(R.string.please_add);
            vGreetingValue.setSelected(true);
        }
    }

    /**
     * Left empty because fetching happens in onResume, on every return to the fragment.
     */
    @Override
    protected void loadData() {

    }


    /**
     * The dialog data is always stored; only a request made from the location click continues to
     * the picker, and it counts an empty province list as an error.
     */
    @Override
    public void onGetCitiesSuccess(boolean checkLocation, List<CityBean> provinces, List<List<CityBean>> cities) {
        getCityDialog().setDatas(provinces, cities);
        if (checkLocation) {
            if (provinces != null && provinces.size() > 0) {
                checkLocationDialog();
            } else {
                onGetCitiesError();
            }
        }
    }

    /**
     * Also closes the progress dialog opened by the location click, then shows a network failure
     * dialog or a generic error message.
     */
    @Override
    public void onGetCitiesError() {
        DialogMaker.dismissProgressDialog();
        if (mActivity == null) return;

        if (ApiUtil.isNetworkError()) {
            CommonDialogUtils.showOperationFailedDialog(mActivity);
        } else {
            CommonDialogUtils.showErrorMsgDialog(mActivity, getString(R.string.unknown_error));
        }
    }

    /**
     * Supplies the view the presenter reports to, which is this fragment.
     */
    @Override
    protected SellerEditDataContract.IEditDataView createView() {
        return this;
    }
}
