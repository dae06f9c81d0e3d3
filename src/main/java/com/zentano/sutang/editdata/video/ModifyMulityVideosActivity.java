/*
 * Manages up to MAX_VIDEO_SIZE profile videos in a three-column grid: the user picks more with the
 * photo picker, the local ones are uploaded, and the final list is submitted. videoList mixes
 * uploaded entries (http or https URLs) with local picks, plus one placeholder entry kept last as
 * the add tile while fewer than six items exist. Each change removes the placeholder, edits the
 * list, then re-adds it. Finish uploads local videos, onSaveResult counts the results, and only a
 * fully successful batch leads to updateVideo. Failed videos stay in retryList for the next
 * Finish.
 */
package com.zentano.sutang.editdata.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcphotopicker.common.widget.DividerGridItemDecoration;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;
import com.zentano.sutang.skillaudit.media.video.SetupVideoAdapter;
import com.zentano.sutang.skillaudit.media.video.SetupVideoContarct;
import com.zentano.sutang.skillaudit.media.video.SetupVideoPresenter;
import com.zentano.sutang.videoplayer.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ModifyMulityVideosActivity extends
    BasePresenterActivity<SetupVideoPresenter, SetupVideoContarct.ISetupVideoView> implements
    SetupVideoAdapter.VideoPickerListener,
    SetupVideoContarct.ISetupVideoView {

  /**
   * Cap on real videos; the placeholder is appended only while the list holds fewer entries than
   * this.
   */
  public static final int MAX_VIDEO_SIZE = 6;
  private static final String ARG_VIDEO_LIST = "video_list";
  private static final int REQUEST_MULITY_VIDEO = 1001;
  /**
   * Written into width, height and duration of the placeholder; isFakeVideo needs all three to
   * match.
   */
  public static final int FAKE_VIDEO_ID = -1;

  private RecyclerView vVideoList;
  private TextView vCancel;
  private TextView vTitle;
  private TextView vFinish;

  private List<UserVideoEntity> videoList;
  private SetupVideoAdapter adapter;

  /**
   * Local videos found by getUploadList at the latest Finish click.
   */
  private List<VideoEntity> needUploadList;
  /**
   * Videos whose upload failed; the list survives across clicks and shrinks as retries succeed.
   */
  private List<VideoEntity> retryList;
  /**
   * Counts onSaveResult calls in the current batch; reaching uploadSize marks the end of the
   * batch.
   */
  private int finishSize = 0;
  private int uploadSize = 0;
  /**
   * startUpload limits the failure toast to one per batch; successAll turns false on any failure
   * and gates the final submit.
   */
  private boolean startUpload = false;
  private boolean successAll = false;

  public static Intent newIntent(Context context, List<UserVideoEntity> videos) {
    Intent intent = new Intent(context, ModifyMulityVideosActivity.class);
    // Only a non-empty list is attached; with none, initData falls back to the current user's
    // videos.
    if (videos != null && !videos.isEmpty()) {
      ArrayList<UserVideoEntity> list = new ArrayList<>();
      list.addAll(videos);
      intent.putParcelableArrayListExtra(ARG_VIDEO_LIST, list);
    }
    return intent;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_modify_mulity_videos;
  }

  @Override
  protected SetupVideoPresenter initPresenter() {
    return new SetupVideoPresenter(this);
  }

  @Override
  protected void initContentView() {
    super.initContentView();
    // The shared header is hidden because this layout has its own cancel, title and finish views.
    headerLayout.setVisibility(View.GONE);

    vCancel = (TextView) findViewById(R.id.vCancel);
    vTitle = (TextView) findViewById(R.id.vTitle);
    vFinish = (TextView) findViewById(R.id.vFinish);
    vVideoList = (RecyclerView) findViewById(R.id.vVideoList);
  }

  @Override
  protected void initViewListener() {
    super.initViewListener();
    vCancel.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        onBack();
      }
    });
    vFinish.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        if (presenter == null) {
          return;
        }
        // Finish does nothing unless EditVerifyDataActivity.supportMulityVideo is set.
        if(!EditVerifyDataActivity.supportMulityVideo){
          return;
        }
        // A batch that failed earlier is retried together with local videos added since.
        // uploadSize is the number of onSaveResult calls that make up this batch.
        needUploadList = getUploadList();
        DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading), false);
        // Finish stays unclickable until every result of the batch is in, which blocks a second
        // overlapping batch.
        vFinish.setClickable(false);

        successAll = true;
        startUpload = true;
        finishSize = 0;
        if (retryList != null && !retryList.isEmpty()) {
          // Local videos added since the failure join the retry. getUploadList makes new objects,
          // so a video already waiting for the retry is matched by its path.
          if (needUploadList != null) {
            for (VideoEntity pending : needUploadList) {
              boolean waiting = false;
              for (VideoEntity failed : retryList) {
                waiting |= TextUtils.equals(failed.getPath(), pending.getPath());
              }
              if (!waiting) {
                retryList.add(pending);
              }
            }
          }
          // Example: retryList holds A and B and the user then added C, so uploadSize becomes 3
          // and A is not queued twice.
          uploadSize = retryList.size();
          presenter.uploadVideos(retryList);
        } else {
          if (needUploadList != null && !needUploadList.isEmpty()) {
            uploadSize = needUploadList.size();
            if (retryList != null) {
              retryList.clear();
            }
            presenter.uploadVideos(needUploadList);
          } else {
            // With nothing local to upload, the current list goes straight to the server.
            uploadFinish();
          }
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    onBack();
  }

  protected void onBack() {
    // Leaving asks for confirmation while Finish is enabled, otherwise the screen exits at once.
    if (vFinish.isEnabled()) {
      showBackTip();
    } else {
      exitActivity();
    }
  }

  private void showBackTip() {
    new BottomTipDialog().setTitle(getString(R.string.exit_edit_tip))
        .setOk(getString(R.string.common_exit))
        .setCancel(getString(R.string.continue_edit))
        .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
          @Override
          public void onClick(View v) {
            exitActivity();
          }
        }).show(getSupportFragmentManager(), "showBackTip");
  }

  /**
   * Returns null for an empty list, otherwise a new VideoEntity for each entry that is neither the
   * placeholder nor an uploaded URL; entries that fromUserVideo turns into null are skipped.
   */
  private List<VideoEntity> getUploadList() {
    if (videoList == null || videoList.isEmpty()) {
      return null;
    }
    List<VideoEntity> result = new ArrayList<>();
    for (UserVideoEntity entity : videoList) {
      if (!isFakeVideo(entity) && !isUploadedVideo(entity)) {
        VideoEntity videoEntity = VideoEntity.fromUserVideo(entity);
        if (videoEntity != null) {
          result.add(videoEntity);
        }
      }
    }
    return result;
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    super.initData(savedInstanceState);

    // Sources are tried in order: the intent extra, the cached user's userVideos, then a new empty
    // list.
    videoList = getIntent().getParcelableArrayListExtra(ARG_VIDEO_LIST);
    if (videoList == null) {
      UserEntity entity = PcUserManager.getInstance().getCurrentUser();
      if (entity != null) {
        videoList = entity.userVideos;
      }
    }
    if (videoList == null) {
      videoList = new ArrayList<>();
    }
    //如果有假数据，需删除给视频排除干扰
    removeFakeVideo();
    // Keeps the placeholder out of the title count: 4 videos plus the placeholder shows 4.
    int fakeVideoNum = 0;
    if (addFakeVideo()) {
      fakeVideoNum = 1;
    }
    vVideoList.setLayoutManager(new GridLayoutManager(this, 3));
    vVideoList.addItemDecoration(new DividerGridItemDecoration(ScreenUtils.dp2Px(4), ScreenUtils.dp2Px(4)));
    adapter = new SetupVideoAdapter();
    adapter.setListener(this);
    adapter.setVideoList(videoList);
    vVideoList.setAdapter(adapter);

    updateTitle(videoList.size() - fakeVideoNum);
  }

  @Override
  public void onSaveResult(boolean success, @NonNull VideoEntity video, @NonNull UserVideoEntity videoEntity) {
    // Called once per video in the batch, whatever the outcome.
    finishSize++;
    if (success) {
      //先移除假数据，再在列表中增加新上传的视频，从而保证假数据在列表最后
      removeFakeVideo();
      // The local entry is found by converting video back and matching through List.remove's
      // equals. The uploaded entity is then appended before the placeholder returns.
      UserVideoEntity oldVideoEntity = VideoEntity.toUserVideo(video);
      videoList.remove(oldVideoEntity);
      videoList.add(videoEntity);
      addFakeVideo();
      if (retryList != null) {
        retryList.remove(video);
      }
    } else {
      successAll = false;
      if (startUpload) {
        startUpload = false;
        ToastUtils.toastError(R.string.upload_failed);
      }
      // The dialog closes at the first failure even though other videos in the batch may still
      // report.
      DialogMaker.dismissProgressDialog();
      if (retryList == null) {
        retryList = new ArrayList<>();
      }
      // A video that fails again during a retry is not listed twice.
      if (!retryList.contains(video)) {
        retryList.add(video);
      }
    }

    // Example: in a batch of 3 with one failure, finishSize reaches 3 and successAll is false, so
    // nothing is submitted but Finish becomes clickable for a retry.
    if (finishSize == uploadSize) {
      if (successAll) {
        uploadFinish();
      }
      vFinish.setClickable(true);
    }
  }

  private void uploadFinish() {
    //上传视频数据给服务器
    removeFakeVideo();
    // The list is cleared of the placeholder first, so it is never sent; an empty list exits
    // without a server call.
    if (videoList == null || videoList.isEmpty()) {
      exitActivity();
    } else if (presenter != null) {
      presenter.updateVideo(videoList);
    }
  }

  @Override
  public void onSelectVideo(UserVideoEntity entity) {
    // The placeholder opens the picker limited to the free slots: with 4 real videos, 2 more may
    // be picked. Any other entry plays its video.
    if (isFakeVideo(entity)) {
      List<UserVideoEntity> list = new ArrayList<>();
      if (videoList != null) {
        for (int i = 0; i < videoList.size(); i++) {
          UserVideoEntity userVideoEntity = videoList.get(i);
          if (!isFakeVideo(userVideoEntity)) {
            list.add(userVideoEntity);
          }
        }

      }
      int diff = MAX_VIDEO_SIZE - list.size();
      PhotoPicker.from(this)
          .selectVideo()
          .maxSelectable(diff)
          .start(REQUEST_MULITY_VIDEO);
    } else {
      startActivity(VideoPlayerActivity.newIntent(this, entity.video));
    }
  }

  @Override
  public void onDeleteVideo(UserVideoEntity entity) {
    videoList.remove(entity);
    removeFakeVideo();
    addFakeVideo();
    adapter.setVideoList(videoList);
    adapter.notifyDataSetChanged();

    // Subtracting 1 holds because a deletion always leaves fewer than six entries, so addFakeVideo
    // has just appended the placeholder.
    updateTitle(videoList.size() - 1);
    checkFinishBtnEnable();
  }

  private UserVideoEntity getFakeVideo() {
    UserVideoEntity entity = new UserVideoEntity();
    entity.width = FAKE_VIDEO_ID;
    entity.height = FAKE_VIDEO_ID;
    entity.duration = (long) FAKE_VIDEO_ID;
    return entity;
  }

  /**
   * Reports whether the placeholder was appended, so callers can leave it out of counts.
   */
  private boolean addFakeVideo() {
    if (videoList.size() < MAX_VIDEO_SIZE) {
      videoList.add(getFakeVideo());
      return true;
    }
    return false;
  }

  private boolean isFakeVideo(UserVideoEntity entity) {
    // A null entry counts as a placeholder, which keeps it out of getUploadList and the picker
    // count.
    if (entity == null) {
      return true;
    }
    return !(entity.width != FAKE_VIDEO_ID
        || entity.height != FAKE_VIDEO_ID
        || entity.duration != (long) FAKE_VIDEO_ID);
  }

  private boolean isUploadedVideo(UserVideoEntity entity) {
    if (entity == null) {
      return false;
    }
    // Uploaded videos are recognised by an http or https URL in video; local picks hold other
    // paths.
    return !TextUtils.isEmpty(entity.video) &&
        (entity.video.startsWith("https://") || entity.video.startsWith("http://"));
  }

  /**
   * Checks only the last entry, which relies on the placeholder always being kept at the end.
   */
  private void removeFakeVideo() {
    if (videoList == null || videoList.isEmpty()) {
      return;
    }
    UserVideoEntity last = videoList.get(videoList.size() - 1);
    if (isFakeVideo(last)) {
      videoList.remove(last);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Handles only a successful picker result for REQUEST_MULITY_VIDEO that carries data.
    if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_MULITY_VIDEO || data == null) {
      return;
    }
    removeFakeVideo();
    int videoSize = 0;
    // Picked videos arrive under video_play_target, and entries that toUserVideo turns into null
    // are dropped.
    List<VideoEntity> videos = data.getParcelableArrayListExtra("video_play_target");
    if (videos != null && !videos.isEmpty()) {
      for (VideoEntity video : videos) {
        UserVideoEntity entity = VideoEntity.toUserVideo(video);
        if (entity != null) {
          videoList.add(entity);
        }
      }
    }
    if (addFakeVideo()) {
      videoSize = 1;
    }
    adapter.setVideoList(videoList);
    adapter.notifyDataSetChanged();

    updateTitle(videoList.size() - videoSize);
    checkFinishBtnEnable();
  }

  private void checkFinishBtnEnable() {
    // With fewer than six items one entry is the placeholder, so size > 1 requires at least one
    // real video.
    vFinish.setEnabled(videoList.size() > 1);
  }

  private void updateTitle(int size) {
    vTitle.setText(getString(R.string.me_videos, size, MAX_VIDEO_SIZE));
  }

  @Override
  public void onUploadCallback(boolean success) {
    // Reached after updateVideo. Success shows the tips_apply_state_waiting toast and closes the
    // screen; failure keeps the screen open for another try.
    DialogMaker.dismissProgressDialog();

    if (success) {
      ToastUtils.toastSuccess(R.string.tips_apply_state_waiting);
      exitActivity();
    } else {
      ToastUtils.toastError(R.string.unknown_error);
    }
  }

  @Override
  public void onSaveToLocalSuccess(List<String> path) {

  }

  @Override
  protected SetupVideoContarct.ISetupVideoView createView() {
    return this;
  }
}
