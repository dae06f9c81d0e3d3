/*
 * Shows the form a user fills in to apply as a seller. It keeps a local copy of each profile
 * field, renders each copy into a value label, and enables the finish button only when every
 * required field is set. Text and media fields are edited in child screens started for a result;
 * returned texts and labels go to the presenter, while avatar, video and photo results are stored
 * here directly. Age, birthday, height, weight and location are picked in dialogs whose choices
 * are also sent to the presenter, and the local values change when the presenter calls the view's
 * on…Changed callbacks. On start, initData requests the city list and the saved profile, which
 * onUpdateUser applies to every field at once.
 */
package com.zentano.sutang.skillaudit.editdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.location.ILocation;
import com.zentano.pccommon.location.LocationHelper;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CityDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuikit.widget.pickerview.listener.OnSubmitListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.SkillAuditActivity;
import com.zentano.sutang.skillaudit.data.SkillAuditData;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.edittextdata.BaseTextDataActivity;
import com.zentano.sutang.skillaudit.edittextdata.greetmsg.GreetMsgActivity;
import com.zentano.sutang.skillaudit.edittextdata.setlabels.SetLabelsActivity;
import com.zentano.sutang.skillaudit.edittextdata.setnickname.SetNicknameActivity;
import com.zentano.sutang.skillaudit.edittextdata.setsignature.SetSignatureActivity;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaActivity;
import com.zentano.sutang.skillaudit.media.avatar.SetupAvatarActivity;
import com.zentano.sutang.skillaudit.media.photo.SetupPhotoActivity;
import com.zentano.sutang.skillaudit.media.video.SetupMulityVideoActivity;
import com.zentano.sutang.skillaudit.media.video.SetupVideoActivity;
import com.zentano.sutang.view.bottomdialog.AgeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own IEditDataView: createView returns this, so presenter callbacks land on
 * the overrides below.
 */
public class EditVerifyDataActivity extends BasePresenterActivity<EditDataPresenter, EditDataContract.IEditDataView> implements
    EditDataContract.IEditDataView {
  /**
   * Request codes for the child editor screens; onActivityResult routes each result by these
   * values, so they must stay distinct.
   */
  private static final int REQUEST_CODE_AVATAR = 101;
  private static final int REQUEST_CODE_NICKNAME = 102;
  private static final int REQUEST_CODE_SIGNATURE = 103;
  private static final int REQUEST_CODE_GREETING = 104;
  private static final int REQUEST_CODE_VIDEO = 105;
  private static final int REQUEST_CODE_PHOTOS = 106;
  private static final int REQUEST_CODE_USERLABEL = 107;

  /**
   * Coarse and fine location are requested together, and only when the current user has no saved
   * province.
   */
  private String[] mLocationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,};

  private TextView vAvatar;
  private TextView vAvatarValue;
  private ImageView vAvatarImg;
  private TextView vNickname;
  private TextView vNicknameValue;
  private TextView vSignature;
  private TextView vSignatureValue;
  private TextView vAge;
  private TextView vAgeValue;
  private TextView vGreeting;
  private TextView vGreetingValue;
  private TextView vVideo;
  private TextView vVideoValue;
  private TextView vPhoto;
  private TextView vPhotoValue;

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

  private TextView vFinish;

  /**
   * Signature previews longer than this many characters are cut in updateSignatureState; no other
   * field uses it.
   */
  private int mMaxTextLength = 8;
  // 年龄
  private int mAge;
  // 头像URL
  private String mAvatar;
  // NickName
  private String mNickname;
  // GreetMsg
  private String mGreetMsg;
  // 个性签名
  private String mSignature;
  // 主题视频
  private String mVideo;
  // 生活照张数
  private int mPhotoCount;

  /**
   * Holds the videos only when supportMulityVideo is true; in single-video mode mVideo holds one
   * path instead.
   */
  private ArrayList<VideoEntity> videoList;

  /**
   * Static, so every instance shares it; it picks the multi-video or single-video path in the
   * video click handler, updateVideo, updateVideoState, onUpdateUser and checkSubmitEnable.
   */
  public static boolean supportMulityVideo = true;
  /**
   * Height in cm and weight in kg; 0 means unset, which shows the placeholder and keeps the finish
   * button disabled.
   */
  private int height;
  private int weight;

  private ImageView vStep;

  private List<LabelEntity> labelList;
  /**
   * The picker dialogs are built lazily by their getters and reused on later clicks.
   */
  private CityDialog<CityBean> mBirthdayDialog;
  private String birthday;
  private CityDialog<CityBean> mHeightDialog;
  private CityDialog<CityBean> mWeightDialog;
  private CityDialog<CityBean> mCityDialog;
  private String city;
  private String province;

  public static void start(Context context) {
    Intent intent = new Intent(context, EditVerifyDataActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected EditDataContract.IEditDataView createView() {
    return this;
  }

  @Override
  protected EditDataPresenter initPresenter() {
    return new EditDataPresenter();
  }

  @Override
  protected int getThemeColor() {
    return getResources().getColor(R.color.sutang_color_7);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setSwipeBackEnable(false);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_edit_verify_data;
  }

  @Override
  protected void initContentView() {
    super.initContentView();

    headerLayout.setBackgroundColor(getResources().getColor(R.color.sutang_color_7));
    headerCenter.setText(R.string.apply_be_seller_title);
    vStep = (ImageView) findViewById(R.id.vStep);

    vAvatar = (TextView) findViewById(R.id.vAvatar);
    vAvatarValue = (TextView) findViewById(R.id.vAvatarValue);
    vAvatarImg = (ImageView) findViewById(R.id.vAvatarImg);

    vNickname = (TextView) findViewById(R.id.vNickname);
    vNicknameValue = (TextView) findViewById(R.id.vNicknameValue);

    vSignature = (TextView) findViewById(R.id.vSignature);
    vSignatureValue = (TextView) findViewById(R.id.vSignatureValue);

    vAge = (TextView) findViewById(R.id.vAge);
    vAgeValue = (TextView) findViewById(R.id.vAgeValue);


    // 所在地
    vLocation = (TextView) findViewById(R.id.vLocation);
    vLocationValue = (TextView) findViewById(R.id.vLocationValue);
    // 生日
    vBirthday = (TextView) findViewById(R.id.vBirthday);
    vBirthdayValue = (TextView) findViewById(R.id.vBirthdayValue);

    // 身高
    vHeight = (TextView) findViewById(R.id.vHeight);
    vHeightValue = (TextView) findViewById(R.id.vHeightValue);

    // 体重
    vWeight = (TextView) findViewById(R.id.vWeight);
    vWeightValue = (TextView) findViewById(R.id.vWeightValue);
    // 个性化设置
    vUserLabel = (TextView) findViewById(R.id.vUserLabel);
    vUserLabelValue = (TextView) findViewById(R.id.vUserLabelValue);

    vGreeting = (TextView) findViewById(R.id.vGreeting);
    vGreetingValue = (TextView) findViewById(R.id.vGreetingValue);

    vVideo = (TextView) findViewById(R.id.vVideo);
    vVideoValue = (TextView) findViewById(R.id.vVideoValue);

    vPhoto = (TextView) findViewById(R.id.vPhoto);
    vPhotoValue = (TextView) findViewById(R.id.vPhotoValue);

    vFinish = (TextView) findViewById(R.id.vFinish);
    // The finish button is made visible here, but only checkSubmitEnable decides whether it is
    // enabled.
    vFinish.setVisibility(View.VISIBLE);
    ImageLoader.getInstance().load(R.drawable.apply_step_data).into(vStep);
  }

  @Override
  protected void initViewListener() {
    super.initViewListener();

    vAvatar.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        SetupAvatarActivity.startForResult(EditVerifyDataActivity.this, REQUEST_CODE_AVATAR);
      }
    });
    // The current nickname is passed so the editor opens with it; the same pattern is used for the
    // signature, labels and greeting.
    vNickname.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        SetNicknameActivity.startForResult(EditVerifyDataActivity.this, mNickname, REQUEST_CODE_NICKNAME);
      }
    });
    vSignature.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        SetSignatureActivity.startForResult(EditVerifyDataActivity.this, mSignature, REQUEST_CODE_SIGNATURE);
      }
    });

    vAge.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        showAgeDialog();
      }
    });

    // City data may not be loaded yet. If it is, the dialog opens at once. Otherwise a progress
    // dialog is shown and getCities(true) is called, and onGetCitiesSuccess opens the dialog
    // because synchronous is true.
    vLocation.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        if (getCityDialog().loadedData()) {
          checkLocationDialog();
        } else {
          if (null != presenter) {
            DialogMaker.showProgressDialog(EditVerifyDataActivity.this, "", 7000, null);
            presenter.getCities(true);
          }
        }
      }
    });
    vBirthday.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Splits the stored birthday just after the month character so both picker columns can be
        // preselected. For example, "3月15日" gives month "3月" and day "15日". index > 0 needs at
        // least one character before the month mark; if it is missing, both stay null.
        String month = null;
        String day = null;
        if (!TextUtils.isEmpty(birthday)) {
          int index = birthday.indexOf("月");
          if (index > 0 && index < birthday.length()) {
            month = birthday.substring(0, index + 1);
            day = birthday.substring(index + 1);
          }
        }
        getBirthdayDialog().show(getSupportFragmentManager(), "birthday", month, day);
      }
    });
    vHeight.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Maps the stored height to a hundreds flag and a remainder for preselection. 175 gives
        // flag "1" and "75", 210 gives "2" and "10", and 1 to 100 keep flag "1" with the whole
        // value. An unset height of 0 falls back to "1" and "65".
        String flag = "1";
        String value = "65";
        if (height > 200) {
          flag = "2";
          value = (height - 200) + "";
        } else if (height > 100) {
          flag = "1";
          value = (height - 100) + "";
        } else if (height > 0) {
          flag = "1";
          value = height + "";
        }
        getHeightDialog().show(getSupportFragmentManager(), "height", flag, value);
      }
    });
    vWeight.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Same split as height, but below 101 the flag is "0". 65 gives "0" and "65", 150 gives
        // "1" and "50", and 0 falls back to "0" and "45".
        String flag = "0";
        String value = "45";
        if (weight > 200) {
          flag = "2";
          value = (weight - 200) + "";
        } else if (weight > 100) {
          flag = "1";
          value = (weight - 100) + "";
        } else if (weight > 0) {
          flag = "0";
          value = weight + "";
        }
        getWeightDialog().show(getSupportFragmentManager(), "weight", flag, value);
      }
    });
    vUserLabel.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        SetLabelsActivity.startForResult(EditVerifyDataActivity.this, labelList, REQUEST_CODE_USERLABEL);
      }
    });
    vGreeting.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        GreetMsgActivity.startForResult(EditVerifyDataActivity.this, mGreetMsg, REQUEST_CODE_GREETING);
      }
    });
    // Both paths share REQUEST_CODE_VIDEO. updateVideo reads the result according to the same
    // static flag, so the flag must not change while the child screen is open. The multi-video
    // screen opens with no transition animation.
    vVideo.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        if (supportMulityVideo) {
          startActivityForResult(SetupMulityVideoActivity.newIntent(EditVerifyDataActivity.this), REQUEST_CODE_VIDEO);
          overridePendingTransition(0, 0);
        } else {
          SetupVideoActivity.startForResult(EditVerifyDataActivity.this, REQUEST_CODE_VIDEO);
        }
      }
    });
    vPhoto.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        SetupPhotoActivity.startForResult(EditVerifyDataActivity.this, REQUEST_CODE_PHOTOS);
      }
    });
    vFinish.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Reachable only when checkSubmitEnable has enabled the button, because a disabled view
        // does not receive clicks.
        if (null != presenter) {
          presenter.applyBeSeller();
        }
      }
    });
  }

  /**
   * Built on first use and kept. onGetCitiesSuccess fills its data, and the location click checks
   * loadedData before opening it. On submit, a province with no city is sent with an empty city
   * string; a null province sends nothing.
   */
  private CityDialog<CityBean> getCityDialog() {
    if (null == mCityDialog) {
      mCityDialog = new CityDialog.Builder(this)
          .setSubmitListener(new OnSubmitListener<CityBean>() {
            @Override
            public void onSubmit(CityBean firstData, CityBean secondData, CityBean thirdData) {
              if (null == presenter) {
                return;
              }
              if (null != firstData) {
                if (null != secondData) {
                  presenter.updateLocation(firstData.name, secondData.name);
                } else {
                  presenter.updateLocation(firstData.name, "");
                }
              }
            }
          }).create();
    }
    return mCityDialog;
  }

  /**
   * Month and day columns come from SkillAuditDataHelper. The submitted birthday is the two names
   * joined, which is the form the birthday click splits again to preselect.
   */
  private CityDialog<CityBean> getBirthdayDialog() {
    if (mBirthdayDialog == null) {
      mBirthdayDialog = new CityDialog.Builder(this)
          .setSubmitListener(new OnSubmitListener<CityBean>() {
            @Override
            public void onSubmit(CityBean firstData, CityBean secondData, CityBean thirdData) {
              if (null == presenter || firstData == null || secondData == null) {
                return;
              }
              presenter.updateBirthday(firstData.name + secondData.name);
            }
          }).create();
      mBirthdayDialog.setDatas(SkillAuditDataHelper.getMonths(), SkillAuditDataHelper.getDays());
    }
    return mBirthdayDialog;
  }

  /**
   * Columns hold a first part, a second part and a fixed "cm" unit. Submit needs all three
   * selected and parses the first two names joined, so names "1" and "75" would give 175.
   */
  private CityDialog<CityBean> getHeightDialog() {
    if (mHeightDialog == null) {
      mHeightDialog = new CityDialog.Builder(this)
          .setSubmitListener(new OnSubmitListener<CityBean>() {
            @Override
            public void onSubmit(CityBean firstData, CityBean secondData, CityBean thirdData) {
              if (null == presenter || firstData == null || secondData == null || thirdData == null) {
                return;
              }
              int height = Integer.parseInt(firstData.name + secondData.name);
              presenter.updateHeight(height);
            }
          }).create();
      mHeightDialog.setRelated(false, false, false);
      mHeightDialog.setDatas(SkillAuditDataHelper.getList1(SkillAuditDataHelper.HEIGHT_ARRAY_1),
          SkillAuditDataHelper.getList2(SkillAuditDataHelper.HEIGHT_ARRAY_2), SkillAuditDataHelper.getList3("cm"));
    }
    return mHeightDialog;
  }

  /**
   * Built like the height dialog with a "KG" unit column. Only the first two selections are
   * required, and a parsed weight of 0 or less is not sent.
   */
  private CityDialog<CityBean> getWeightDialog() {
    if (mWeightDialog == null) {
      mWeightDialog = new CityDialog.Builder(this)
          .setSubmitListener(new OnSubmitListener<CityBean>() {
            @Override
            public void onSubmit(CityBean firstData, CityBean secondData, CityBean thirdData) {
              if (null == presenter || firstData == null || secondData == null) {
                return;
              }
              int weight = Integer.parseInt(firstData.name + secondData.name);
              if (weight > 0) {
                presenter.updateWeight(weight);
              }
            }
          }).create();
      mWeightDialog.setRelated(false, false, false);
      mWeightDialog.setDatas(SkillAuditDataHelper.getList1(SkillAuditDataHelper.WEIGHT_ARRAY_1),
          SkillAuditDataHelper.getList2(SkillAuditDataHelper.WEIGHT_ARRAY_2), SkillAuditDataHelper.getList3("KG"));
    }
    return mWeightDialog;
  }

  /**
   * Preselects the current user's saved province and city when a province exists. Otherwise it
   * asks for location permissions: if they are granted, the dialog opens with the located province
   * and city; if denied, it opens with empty values. Nothing happens when there is no current
   * user.
   */
  private void checkLocationDialog() {
    UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
    if (currentUser != null) {
      if (!TextUtils.isEmpty(currentUser.province)) {
        showLocationDialog(currentUser.province, currentUser.city);
      } else {
        PermissionsUtil.getInstance()
            .checkPermissions(this, mLocationPermissions, new PermissionsUtil.IPermissionsResult() {
              @Override
              public void passPermissions() {
                // The location click may already have started a progress dialog, so a new one
                // starts only when none is showing.
                if (!DialogMaker.isShowing()) {
                  DialogMaker.showProgressDialog(EditVerifyDataActivity.this, "", 7000, null);
                }
                LocationHelper.getInstance().requestCity(EditVerifyDataActivity.this, new ILocation.CityCallback() {
                  @Override
                  public void onSuccess(String province, String city) {
                    showLocationDialog(province, city);
                  }
                });
              }

              @Override
              public void forbidPermissions(List<String> permission) {
                showLocationDialog("", "");
              }
            });
      }
    }
  }

  /**
   * Dismisses any progress dialog from the click or the permission path before showing the picker.
   */
  private void showLocationDialog(String locationProvince, String locationCity) {
    DialogMaker.dismissProgressDialog();
    getCityDialog().show(getSupportFragmentManager(), "showLocationDialog", locationProvince, locationCity);
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    super.initData(savedInstanceState);

    // getCities(false) loads city data without opening the dialog. updateUser requests the saved
    // profile that onUpdateUser applies.
    if (null != presenter) {
      presenter.getCities(false);
      presenter.updateUser();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarded so PermissionsUtil receives the outcome of the request made in
    // checkLocationDialog.
    PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void showAgeDialog() {
    AgeDialog ageDialog = new AgeDialog();
    ageDialog.setCallback(new AgeDialog.Callback() {
      @Override
      public void onAgeSelected(int age) {
        if (null != presenter) {
          presenter.updateAge(age);
        }
      }
    });
    // Preselects the age shown in the label when it is all digits. A result of 0 falls back to the
    // current user's age, or stays 0 with no user.
    String ageStr = vAgeValue.getText().toString();
    int age = 0;
    if (TextUtils.isDigitsOnly(ageStr)) {
      age = Integer.parseInt(ageStr);
    }
    if (age == 0) {
      UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
      if (currentUser != null) {
        age = currentUser.age;
      }
    }
    ageDialog.show(getSupportFragmentManager(), "showAgeDialog", age);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled or failed child screen changes nothing and skips the submit check.
    if (Activity.RESULT_OK != resultCode) {
      return;
    }

    switch (requestCode) {
      case REQUEST_CODE_AVATAR:
        updateAvatar(data);
        break;
      case REQUEST_CODE_NICKNAME:
        updateNickname(data);
        break;
      case REQUEST_CODE_SIGNATURE:
        updateSignature(data);
        break;
      case REQUEST_CODE_GREETING:
        updateGreetMsg(data);
        break;
      case REQUEST_CODE_VIDEO:
        updateVideo(data);
        break;
      case REQUEST_CODE_PHOTOS:
        updatePhotos(data);
        break;
      case REQUEST_CODE_USERLABEL:
        updateLabelList(data);
        break;
      default:
        break;
    }
    // Rechecked after every handled result, since avatar, video and photo values are stored here
    // without going through the presenter.
    checkSubmitEnable();
  }

  private void updateVideo(Intent data) {
    if (null == data) {
      return;
    }

    // In multi mode the returned list replaces videoList outright. In single mode an empty path
    // keeps the previous video.
    if (supportMulityVideo) {
      videoList = data.getParcelableArrayListExtra(BaseSetupMediaActivity.INTENT_RESULT_CONTENT);
    } else {
      String videoPath = data.getStringExtra(BaseSetupMediaActivity.INTENT_RESULT_CONTENT);
      if (TextUtils.isEmpty(videoPath)) {
        return;
      }
      mVideo = videoPath;
    }
    updateVideoState();
  }

  private void updateGreetMsg(Intent data) {
    if (null == data) {
      return;
    }

    // The text is only passed on; mGreetMsg changes when onGreetMsgChagned is called. Nickname and
    // signature results follow the same rule.
    String greetMsg = data.getStringExtra(BaseTextDataActivity.INTENT_RESULT_CONTENT);
    if (null != presenter) {
      presenter.updateGreetMsg(greetMsg);
    }
  }

  private void updatePhotos(Intent data) {
    if (null == data) {
      return;
    }

    // A missing count reads as 0, which shows the upload prompt and fails the minimum-photo check.
    mPhotoCount = data.getIntExtra(BaseSetupMediaActivity.INTENT_RESULT_CONTENT, 0);
    updatePhotoState();
  }

  private void updateAvatar(Intent data) {
    if (null == data) {
      return;
    }

    // An empty path leaves the current avatar unchanged.
    String p = data.getStringExtra(BaseSetupMediaActivity.INTENT_RESULT_CONTENT);
    if (TextUtils.isEmpty(p)) {
      return;
    }

    mAvatar = p;
    updateAvatarState();
  }

  private void updateNickname(Intent data) {
    if (null == data) {
      return;
    }

    String newNickname = data.getStringExtra(BaseTextDataActivity.INTENT_RESULT_CONTENT);
    if (null != presenter) {
      presenter.updateNickname(newNickname);
    }
  }

  private void updateSignature(Intent data) {
    if (null == data) {
      return;
    }

    String newSignature = data.getStringExtra(BaseTextDataActivity.INTENT_RESULT_CONTENT);
    if (null != presenter) {
      presenter.updateSignature(newSignature);
    }
  }

  private void updateLabelList(Intent data) {
    if (null == data) {
      return;
    }

    // The selected labels go to the presenter; the labelList field itself changes only in
    // onLabelsChanged or onUpdateUser.
    ArrayList<LabelEntity> list = data.getParcelableArrayListExtra(SetLabelsActivity.ARG_SELECTED_DATA);
    if (presenter != null) {
      presenter.updateLabels(list);
    }
    updateLabelState();
  }

  @Override
  public void onNicknameChagned(String newnNickname) {
    mNickname = newnNickname;
    updateNickNameState();
  }

  @Override
  public void onSignatureChagned(String newSignature) {
    mSignature = newSignature;
    updateSignatureState();
  }

  /**
   * Age, birthday, height, weight and location callbacks rerun checkSubmitEnable; the nickname,
   * signature, greeting and label callbacks only refresh their label.
   */
  @Override
  public void onAgeChagned(int newAge) {
    mAge = newAge;
    updateAgeState();
    checkSubmitEnable();
  }

  @Override
  public void onGreetMsgChagned(String newGreetMsg) {
    mGreetMsg = newGreetMsg;
    updateGreetMsgState();
  }

  @Override
  public void onBirthdayChanged(String birthday) {
    this.birthday = birthday;
    updateBirthdayState();
    checkSubmitEnable();
  }

  @Override
  public void onHeightChanged(int height) {
    this.height = height;
    updateHeightState();
    checkSubmitEnable();
  }

  @Override
  public void onWeightChanged(int weight) {
    this.weight = weight;
    updateWeightState();
    checkSubmitEnable();
  }

  @Override
  public void onLocationChanged(String province, String city) {
    this.province = province;
    this.city = city;
    updateLocationState();
    checkSubmitEnable();
  }

  @Override
  public void onLabelsChanged(List<LabelEntity> labelList) {
    this.labelList = labelList;
    updateLabelState();
  }

  @Override
  public void onGetCitiesSuccess(boolean synchronous, List<CityBean> data, List<List<CityBean>> data2) {
    getCityDialog().setDatas(data, data2);
    if (synchronous) {
      if (data != null && data.size() > 0) {
        checkLocationDialog();
      } else {
        onGetCitiesError();
      }
    }
  }

  @Override
  public void onGetCitiesError() {
    // Dismisses the progress dialog from the location click, then shows a network-failure dialog
    // or a generic error message.
    DialogMaker.dismissProgressDialog();
    if (ApiUtil.isNetworkError()) {
      CommonDialogUtils.showOperationFailedDialog(this);
    } else {
      CommonDialogUtils.showErrorMsgDialog(this, getString(R.string.unknown_error));
    }
  }

  private void updateSignatureState() {
    // A 10-character signature shows its first 8 characters plus "...". In every update…State
    // method, selected is true exactly while the placeholder text is shown.
    if (TextUtils.isEmpty(mSignature)) {
      vSignatureValue.setText(R.string.introduce_yourself);
      vSignatureValue.setSelected(true);
    } else {
      if (mSignature.length() > mMaxTextLength) {
        vSignatureValue.setText(mSignature.substring(0, mMaxTextLength) + "...");
        vSignatureValue.setSelected(false);
      } else {
        vSignatureValue.setText(mSignature);
        vSignatureValue.setSelected(false);
      }
    }
  }

  private void updateAvatarState() {
    // The image is loaded into a 30dp square with a placeholder, and the text label is cleared so
    // only the image shows. With no avatar, vAvatarImg is left as it was.
    if (!TextUtils.isEmpty(mAvatar)) {
      vAvatarValue.setText("");
      vAvatarValue.setSelected(false);
      ImageLoader.getInstance()
          .load(mAvatar)
          .placeholder(R.drawable.common_avatar_placeholder)
          .resize(ScreenUtils.dp2Px(30), ScreenUtils.dp2Px(30))
          .into(vAvatarImg);
    } else {
      vAvatarValue.setText(R.string.upload_please);
      vAvatarValue.setSelected(true);
    }
  }

  private void updateNickNameState() {
    if (!TextUtils.isEmpty(mNickname)) {
      vNicknameValue.setText(mNickname);
      vNicknameValue.setSelected(false);
    } else {
      vNicknameValue.setText(R.string.upload_please);
      vNicknameValue.setSelected(true);
    }
  }

  private void updateGreetMsgState() {
    if (!TextUtils.isEmpty(mGreetMsg)) {
      vGreetingValue.setText(mGreetMsg);
      vGreetingValue.setSelected(false);
    } else {
      vGreetingValue.setText(R.string.please_add);
      vGreetingValue.setSelected(true);
    }
  }

  private void updateAgeState() {
    // 0 means unset, matching the check in checkSubmitEnable.
    if (mAge != 0) {
      vAgeValue.setText(mAge + "");
      vAgeValue.setSelected(false);
    } else {
      vAgeValue.setText(R.string.please_add);
      vAgeValue.setSelected(true);
    }
  }

  private void updateVideoState() {
    // Three cases. In multi mode, a null or empty list shows 0 out of MAX_VIDEO_SIZE. In single
    // mode, an empty path shows a plain prompt. Otherwise the label shows videoList's size against
    // MAX_VIDEO_SIZE.
    if (supportMulityVideo && (videoList == null || videoList.isEmpty())) {
      vVideoValue.setText("请上传 " + 0 + "/" + SetupMulityVideoActivity.MAX_VIDEO_SIZE);
      vVideoValue.setSelected(true);
    } else if (!supportMulityVideo && TextUtils.isEmpty(mVideo)) {
      vVideoValue.setText("请上传");
      vVideoValue.setSelected(true);
    } else {
      vVideoValue.setText(getString(R.string.process_count, videoList.size(), SetupMulityVideoActivity.MAX_VIDEO_SIZE));
      vVideoValue.setSelected(false);
    }

    checkSubmitEnable();
  }

  private void updatePhotoState() {
    // Any positive count is shown against MAX_SELECTABLE_COUNT, even when it is below the minimum
    // that checkSubmitEnable requires.
    if (mPhotoCount > 0) {
      vPhotoValue.setText(getString(R.string.process_count, mPhotoCount, SetupPhotoActivity.MAX_SELECTABLE_COUNT));
      vPhotoValue.setSelected(false);
    } else {
      vPhotoValue.setText("请上传不少于4张");
      vPhotoValue.setSelected(true);
    }
  }

  private void updateHeightState() {
    if (height > 0) {
      vHeightValue.setText(height + "cm");
      vHeightValue.setSelected(false);
    } else {
      vHeightValue.setText(R.string.please_add);
      vHeightValue.setSelected(true);
    }
  }

  private void updateWeightState() {
    if (weight > 0) {
      vWeightValue.setText(weight + "KG");
      vWeightValue.setSelected(false);
    } else {
      vWeightValue.setText(R.string.please_add);
      vWeightValue.setSelected(true);
    }
  }

  private void updateLabelState() {
    if (labelList != null && !labelList.isEmpty()) {
      vUserLabelValue.setText(R.string.added);
      vUserLabelValue.setSelected(false);
    } else {
      vUserLabelValue.setText(R.string.please_add);
      vUserLabelValue.setSelected(true);
    }
  }

  private void updateBirthdayState() {
    if (!TextUtils.isEmpty(birthday)) {
      vBirthdayValue.setText(birthday);
      vBirthdayValue.setSelected(false);
    } else {
      vBirthdayValue.setText(R.string.please_add);
      vBirthdayValue.setSelected(true);
    }
  }

  private void updateLocationState() {
    // Province and city are joined with no separator when both exist; either one alone is shown by
    // itself.
    boolean hasProvince = !TextUtils.isEmpty(province);
    boolean hasCity = !TextUtils.isEmpty(city);
    if (!hasProvince && !hasCity) {
      vLocationValue.setText(R.string.please_add);
      vLocationValue.setSelected(true);
    } else {
      if (hasProvince && hasCity) {
        vLocationValue.setText(province + city);
      } else if (hasProvince) {
        vLocationValue.setText(province);
      } else {
        vLocationValue.setText(city);
      }
      vLocationValue.setSelected(false);
    }
  }

  @Override
  public void onUpdateUser(SkillAuditData skillAuditData) {
    // Overwrites every local field from the saved profile and converts saved videos into the
    // VideoEntity form that the multi-video path uses. It then refreshes every label and the
    // submit state in one pass.
    if (skillAuditData == null) {
      return;
    }
    mAvatar = skillAuditData.avatar;
    mNickname = skillAuditData.nickname;
    mGreetMsg = skillAuditData.greetMsg;
    mSignature = skillAuditData.signature;
    mAge = skillAuditData.age;
    height = skillAuditData.height;
    weight = skillAuditData.weight;
    birthday = skillAuditData.birthday;
    province = skillAuditData.province;
    city = skillAuditData.city;
    labelList = skillAuditData.labelList;

    if (skillAuditData.videos != null && skillAuditData.videos.size() > 0) {
      if (supportMulityVideo) {
        List<UserVideoEntity> videos = skillAuditData.videos;
        if (videos != null && !videos.isEmpty()) {
          // Converted videos are appended to any existing videoList rather than replacing it.
          if (videoList == null) {
            videoList = new ArrayList<>();
          }
          for (UserVideoEntity userVideoEntity : videos) {
            if (videos != null) {
              VideoEntity entity = new VideoEntity();
              entity.setPath(userVideoEntity.video);
              entity.setDuration(userVideoEntity.duration);
              entity.setWidth(userVideoEntity.width);
              entity.setHeight(userVideoEntity.height);
              entity.setThumbnail(userVideoEntity.cover);
              videoList.add(entity);
            }
          }
        }
      } else {
        // Single-video mode keeps only the first saved video's path.
        UserVideoEntity userVideoEntity = skillAuditData.videos.get(0);
        if (userVideoEntity != null) {
          mVideo = userVideoEntity.video;
        }
      }
    }
    // Photos count by list size only; a null list counts as 0.
    mPhotoCount = skillAuditData.photos != null ? skillAuditData.photos.size() : 0;

    updateAvatarState();
    updateNickNameState();
    updateSignatureState();
    updateGreetMsgState();
    updateAgeState();
    updateVideoState();
    updatePhotoState();
    updateHeightState();
    updateWeightState();
    updateLabelState();
    updateBirthdayState();
    updateLocationState();
    checkSubmitEnable();
  }

  @Override
  public void noDataToApplyBeSeller() {
    ToastUtils.toastError("提交数据失败");
  }

  @Override
  public void onApplySuccess(Boolean success) {
    SkillAuditActivity.start(mContext, SkillAuditActivity.TYPE_SUBMIT);
  }

  @Override
  public void onServerError() {
    ToastUtils.toastError(R.string.apply_error);
  }

  @Override
  public void errorNetwork() {
    CommonDialogUtils.showOperationFailedDialog(this);
  }

  /**
   * Every field must be set: non-empty avatar, nickname, signature and greeting, nonzero age,
   * positive height and weight, at least MIN_SELECTABLE_COUNT photos, a non-empty label list, a
   * birthday, and a province or a city. The two video lines together mean only the active mode
   * counts: multi mode needs a non-empty videoList, and single mode needs a non-empty mVideo.
   */
  private void checkSubmitEnable() {
    // 至少4张生活照
    boolean enabled = !TextUtils.isEmpty(mAvatar)
        && !TextUtils.isEmpty(mNickname)
        && !TextUtils.isEmpty(mSignature)
        && !TextUtils.isEmpty(mGreetMsg)
        && mAge != 0
        && mPhotoCount >= SetupPhotoActivity.MIN_SELECTABLE_COUNT
        && (supportMulityVideo || !TextUtils.isEmpty(mVideo))
        && (!supportMulityVideo || (videoList != null && !videoList.isEmpty()))

        && (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(city))
        && !TextUtils.isEmpty(birthday)
        && labelList != null && !labelList.isEmpty()
        && height > 0
        && weight > 0;
    vFinish.setEnabled(enabled);
  }
}
