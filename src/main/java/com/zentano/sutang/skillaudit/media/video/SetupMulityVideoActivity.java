/*
 * Lets the user build a list of up to six videos in a three-column grid, upload the local ones,
 * and return the final list to the caller. videoList is shared with the adapter and holds the real
 * videos followed by at most one placeholder entry, which the grid shows as an "add" cell. Picker
 * results and deletions edit videoList and keep the placeholder last. The finish button sends
 * every local video, plus any that failed before, to the presenter. onSaveResult counts the
 * replies and calls uploadFinish only once a whole round has succeeded; that call stores the list
 * and closes the screen.
 */
package com.zentano.sutang.skillaudit.media.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcphotopicker.common.widget.DividerGridItemDecoration;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaActivity;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.videoplayer.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class SetupMulityVideoActivity
        extends BaseSetupMediaActivity<SetupVideoPresenter, SetupVideoContarct.ISetupVideoView>
        implements SetupVideoAdapter.VideoPickerListener, SetupVideoContarct.ISetupVideoView {

    /**
     * Request code that lets onActivityResult recognise replies from the multi-video picker.
     */
    private static final int REQUEST_MULITY_VIDEO = 1001;

    /**
     * Cap on real videos; it also decides whether the placeholder cell is shown and how many more
     * the picker may return.
     */
    public static final int MAX_VIDEO_SIZE = 6;
    /**
     * Marker value put into width, height and duration of the placeholder entry; only an entry
     * with all three equal to it counts as the placeholder.
     */
    public static final int FAKE_VIDEO_ID = -1;

    /**
     * Three-column grid that shows videoList through the adapter.
     */
    private RecyclerView vVideoList;
    private SetupVideoAdapter adapter;
    /**
     * Same list object the adapter reads, so changes here show up after notifyDataSetChanged; the
     * placeholder, when present, is always the last element.
     */
    private List<UserVideoEntity> videoList;

    /**
     * Number of onSaveResult replies received in the current upload round, successes and failures
     * alike.
     */
    private int finishSize = 0;
    /**
     * Number of videos sent in the current round; the round ends when finishSize reaches this
     * value.
     */
    private int uploadSize = 0;

    /**
     * Local videos not yet uploaded, rebuilt on each finish click by getUploadList.
     */
    private List<VideoEntity> needUploadList;
    /**
     * Videos whose upload failed and are still in the grid; they are sent again on the next finish
     * click and leave the list on success or deletion.
     */
    private List<VideoEntity> retryList;

    /**
     * True until the first failure of a round, so the failure toast appears only once per round.
     */
    private boolean startUpload = false;
    /**
     * Reset to true at the start of each round and cleared by any failure; it decides whether the
     * round may finish the screen.
     */
    private boolean successAll = false;

    public static Intent newIntent(Context context) {
        Intent i = new Intent(context, SetupMulityVideoActivity.class);
        return i;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setup_mulity_video;
    }

    @Override
    protected SetupVideoPresenter initPresenter() {
        return new SetupVideoPresenter(this);
    }

    @Override
    protected SetupVideoContarct.ISetupVideoView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vVideoList = (RecyclerView) findViewById(R.id.vVideoList);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Each click starts a new round: progress dialog shown, button made unclickable until
        // every reply arrives, counters reset.
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter == null || !EditVerifyDataActivity.supportMulityVideo) {
                    return;
                }
                needUploadList = getUploadList();
                DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading), false);
                vFinish.setClickable(false);
                successAll = true;
                startUpload = true;
                finishSize = 0;
                // Videos that failed last time are retried together with local videos added since.
                // needUploadList alone is used once no retries remain.
                if (retryList != null && !retryList.isEmpty()) {
                    // Merge by path so that a video both in retryList and still local is sent
                    // once; for example two retries plus one new local video give uploadSize 3.
                    if (needUploadList != null) {
                        for (VideoEntity entity : needUploadList) {
                            if (indexOfPath(retryList, entity.getPath()) < 0) {
                                retryList.add(entity);
                            }
                        }
                    }
                    uploadSize = retryList.size();
                    presenter.uploadVideos(retryList);
                } else if (needUploadList != null && !needUploadList.isEmpty()) {
                    uploadSize = needUploadList.size();
                    if (retryList != null) {
                        retryList.clear();
                    }
                    presenter.uploadVideos(needUploadList);
                } else {
                    // Nothing is local, so every video is already remote; the list is saved and
                    // returned at once, without calling the presenter.
                    uploadFinish();
                }
            }
        });
    }

    /**
     * Converts the real, still-local entries into VideoEntity objects; it skips placeholders and
     * anything whose video field starts with the HTTP or HTTPS prefix. Returns null for an empty
     * list and an empty list when nothing needs uploading.
     */
    private List<VideoEntity> getUploadList() {
        if (videoList == null || videoList.isEmpty()) {
            return null;
        }
        List<VideoEntity> list = new ArrayList<>();
        for (UserVideoEntity u : videoList) {
            if (isFakeVideo(u) || isUploadedVideo(u)) {
                continue;
            }
            VideoEntity v = VideoEntity.fromUserVideo(u);
            if (v != null) {
                list.add(v);
            }
        }
        return list;
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);

        // Previously saved videos seed the grid; a missing list becomes empty, so the grid then
        // shows just the placeholder.
        videoList = SkillAuditDataHelper.getVideo();
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        boolean hasFake = addFakeVideo();
        vVideoList.setLayoutManager(new GridLayoutManager(this, 3));
        vVideoList.addItemDecoration(new DividerGridItemDecoration(ScreenUtils.dp2Px(4),
                ScreenUtils.dp2Px(4)));
        adapter = new SetupVideoAdapter();
        adapter.setListener(this);
        adapter.setVideoList(videoList);
        vVideoList.setAdapter(adapter);
        // The title counts only real videos, so a list of two videos plus the placeholder shows 2.
        updateTitle(videoList.size() - (hasFake ? 1 : 0));
    }

    @Override
    @NonNull
    protected String titleText() {
        // Starting title with a count of zero; updateTitle replaces it with the real count once
        // data is loaded.
        return getString(R.string.me_videos, 0, MAX_VIDEO_SIZE);
    }

    @Override
    protected String descText() {
        return getString(R.string.setup_media_video_text);
    }

    @Override
    protected int examImage() {
        return R.drawable.apply_seller_exam_video;
    }

    @Override
    protected int getExamImageWidth() {
        return ScreenUtils.dp2Px(140);
    }

    @Override
    protected int getExamImageHeight() {
        return ScreenUtils.dp2Px(205);
    }

    @Override
    public void onSaveToLocalSuccess(List<String> videoPathPlayList) {

    }

    /**
     * Called once for each video sent in a round. On success the local entry is swapped for the
     * returned remote one. The placeholder is taken off first and added back afterwards, so it
     * stays last.
     */
    @Override
    public void onSaveResult(boolean success, @NonNull VideoEntity video,
                             @NonNull UserVideoEntity entity) {
        finishSize = finishSize + 1;
        if (success) {
            removeFakeVideo();
            UserVideoEntity old = VideoEntity.toUserVideo(video);
            // Local entry is rebuilt from the uploaded VideoEntity so that it can be removed from
            // videoList by equality.
            videoList.remove(old);
            videoList.add(entity);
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
            // A failure closes the dialog at once, so the user sees the error even while other
            // videos are still being sent.
            DialogMaker.dismissProgressDialog();
            if (retryList == null) {
                retryList = new ArrayList<>();
            }
            if (!retryList.contains(video)) {
                retryList.add(video);
            }
        }
        // Example: three sent, the second fails. finishSize reaches 3 with successAll false, so
        // the screen stays open and the button becomes clickable again. The failed one is in
        // retryList for the next click.
        if (finishSize == uploadSize) {
            if (successAll) {
                uploadFinish();
            }
            vFinish.setClickable(true);
        }
    }

    @Override
    public void onUploadCallback(boolean success) {
    }

    /**
     * Stores the list without the placeholder and returns it as VideoEntity parcelables under
     * INTENT_RESULT_CONTENT. An empty list gives RESULT_OK with no extra.
     */
    private void uploadFinish() {
        DialogMaker.dismissProgressDialog();
        Intent i = new Intent();
        removeFakeVideo();
        if (videoList != null && !videoList.isEmpty()) {
            SkillAuditDataHelper.setVideo(videoList);
            ArrayList<VideoEntity> list = new ArrayList<>();
            for (UserVideoEntity u : videoList) {
                VideoEntity v = VideoEntity.fromUserVideo(u);
                if (v != null) {
                    list.add(v);
                }
            }
            i.putParcelableArrayListExtra(INTENT_RESULT_CONTENT, list);
        }
        setResult(RESULT_OK, i);
        exitActivity();
    }

    @Override
    public void onSelectVideo(UserVideoEntity video) {
        // A tap on the placeholder opens the picker and a tap on a real video plays it.
        if (isFakeVideo(video)) {
            List<UserVideoEntity> old = new ArrayList<>();
            if (videoList != null) {
                for (int i = 0; i < videoList.size(); i++) {
                    UserVideoEntity u = videoList.get(i);
                    if (!isFakeVideo(u)) {
                        old.add(u);
                    }
                }
            }
            // Only the remaining slots may be picked; with two real videos the picker allows four
            // more.
            PhotoPicker.from(this)
                    .selectVideo()
                    .maxSelectable(MAX_VIDEO_SIZE - old.size())
                    .start(REQUEST_MULITY_VIDEO);
        } else {
            startActivity(VideoPlayerActivity.newIntent(this, video.video));
        }
    }

    /**
     * Removing the video also drops its retry entry by path, so a deleted video is not sent on the
     * next click.
     */
    @Override
    public void onDeleteVideo(UserVideoEntity video) {
        videoList.remove(video);
        if (retryList != null) {
            int index = indexOfPath(retryList, video.video);
            if (index >= 0) {
                retryList.remove(index);
            }
        }
        // Taking the placeholder off and adding it back leaves exactly one at the end. Deleting
        // from a full list of six therefore brings the add cell back.
        removeFakeVideo();
        addFakeVideo();
        adapter.setVideoList(videoList);
        adapter.notifyDataSetChanged();
        // After the normalising above, the list has fewer than six real videos and so ends with
        // the placeholder; subtracting one gives the real count.
        updateTitle(videoList.size() - 1);
        checkFinishBtnEnable();
    }

    /**
     * VideoEntity has no equals, so entries are matched by their path.
     */
    private static int indexOfPath(List<VideoEntity> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getPath(), path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new placeholder marked by FAKE_VIDEO_ID in all three fields; its other fields keep
     * their default values.
     */
    private UserVideoEntity getFakeVideo() {
        UserVideoEntity entity = new UserVideoEntity();
        entity.width = FAKE_VIDEO_ID;
        entity.height = FAKE_VIDEO_ID;
        entity.duration = FAKE_VIDEO_ID;
        return entity;
    }

    /**
     * Adds the placeholder only while there are fewer than six entries. Returns whether it was
     * added so callers can leave it out of the title count.
     */
    private boolean addFakeVideo() {
        if (videoList.size() < MAX_VIDEO_SIZE) {
            videoList.add(getFakeVideo());
            return true;
        }
        return false;
    }

    /**
     * A null entry is also treated as the placeholder, so it is skipped for upload and shown as an
     * add cell.
     */
    private boolean isFakeVideo(UserVideoEntity video) {
        if (video == null) {
            return true;
        }
        return video.width == FAKE_VIDEO_ID && video.height == FAKE_VIDEO_ID
                && video.duration == FAKE_VIDEO_ID;
    }

    /**
     * A video counts as uploaded when its path begins with the HTTP or HTTPS prefix; any other
     * non-empty path counts as local.
     */
    private boolean isUploadedVideo(UserVideoEntity video) {
        if (video == null) {
            return false;
        }
        if (!TextUtils.isEmpty(video.video) && (video.video.startsWith(Constants.HTTPS_PERFIX)
                || video.video.startsWith(Constants.HTTP_PERFIX))) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the last element, relying on the placeholder always being last; it assumes the
     * list is not empty.
     */
    private void removeFakeVideo() {
        UserVideoEntity u = videoList.get(videoList.size() - 1);
        if (isFakeVideo(u)) {
            videoList.remove(u);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) {
            return;
        }
        if (REQUEST_MULITY_VIDEO == requestCode) {
            if (data == null) {
                return;
            }
            // The placeholder is taken off before appending so new videos go after the existing
            // ones and it can be re-added at the end.
            removeFakeVideo();
            // The picker returns its selection as a parcelable list under this extra key.
            List<VideoEntity> selectList = data.getParcelableArrayListExtra("video_play_target");
            boolean hasFake = false;
            if (selectList != null && !selectList.isEmpty()) {
                for (VideoEntity v : selectList) {
                    UserVideoEntity u = VideoEntity.toUserVideo(v);
                    if (u != null) {
                        videoList.add(u);
                    }
                }
            }
            hasFake = addFakeVideo();

            adapter.setVideoList(videoList);
            adapter.notifyDataSetChanged();
            // Example: two videos plus placeholder, four picked, gives six real entries, no
            // placeholder and a title count of 6.
            updateTitle(videoList.size() - (hasFake ? 1 : 0));
            checkFinishBtnEnable();
        }
    }

    /**
     * One entry can only be the bare placeholder, so the button is enabled once at least one real
     * video exists. A full list of six has no placeholder and also passes.
     */
    private void checkFinishBtnEnable() {
        vFinish.setEnabled(videoList.size() > 1);
    }

    private void updateTitle(int size) {
        vTitle.setText(getString(R.string.me_videos, size, MAX_VIDEO_SIZE));
    }
}
