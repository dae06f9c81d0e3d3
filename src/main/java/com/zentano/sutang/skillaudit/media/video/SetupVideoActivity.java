/*
 * Single-video variant of the setup screen: the user picks one video, sees its cover, duration and
 * a delete button, and the finish button uploads it through the presenter. Any video already saved
 * is shown from its cover URL, but mVideoEntity is only set by a fresh pick. A success from the
 * presenter arrives through onSaveToLocalSuccess, which returns the picked file path to the
 * caller. A failure arrives through onSaveResult, which shows an error and keeps the screen open.
 */
package com.zentano.sutang.skillaudit.media.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaActivity;
import com.zentano.sutang.util.SutangVideoUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SetupVideoActivity
        extends BaseSetupMediaActivity<SetupVideoPresenter, SetupVideoContarct.ISetupVideoView>
        implements SetupVideoContarct.ISetupVideoView {

    /**
     * Request code that lets onActivityResult recognise replies from the video picker.
     */
    private static final int REQUEST_CODE_VIDEO = 172;

    /**
     * Video picked in this session; the upload sends it and its path becomes the result. It stays
     * null for a video shown only from saved data.
     */
    private VideoEntity mVideoEntity;
    private ImageView vVideoImg;
    private ImageView vDelete;
    private TextView vDuration;

    /**
     * Starts the screen for a result with the open animation turned off by the zero transitions.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SetupVideoActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setup_video;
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
        vVideoImg = (ImageView) findViewById(R.id.vVideoImg);
        vDelete = (ImageView) findViewById(R.id.vDelete);
        vDuration = (TextView) findViewById(R.id.vDuration);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vVideoImg.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                PhotoPicker.from(SetupVideoActivity.this)
                        .selectVideo()
                        .start(REQUEST_CODE_VIDEO);
            }
        });
        vDelete.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                resetVideo();
            }
        });
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter != null) {
                    // A progress dialog with no text blocks input until a presenter callback
                    // dismisses it.
                    DialogMaker
                            .showProgressDialog(mContext, "",
                                    false);
                    presenter.uploadVideo(mVideoEntity);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        // Only the first saved video is shown, since this screen holds one.
        List<UserVideoEntity> list = SkillAuditDataHelper.getVideo();
        if (list != null && list.size() != 0) {
            String coverUrl = SutangVideoUtils.getCoverUrl(list.get(0).video);
            // Without a cover URL the saved video is not shown and the empty state stays.
            if (TextUtils.isEmpty(coverUrl)) {
                return;
            }
            ImageLoader.getInstance()
                    .load(coverUrl)
                    .placeholder(R.drawable.common_user_placeholder)
                    .error(R.drawable.common_user_placeholder)
                    .into(vVideoImg);
            vDelete.setVisibility(View.VISIBLE);
            setDurationUI(list.get(0).duration);
            vDuration.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * Goes back to the empty state: the add image is shown, the selection is cleared, and finish
     * is disabled so nothing null is uploaded.
     */
    private void resetVideo() {
        vFinish.setEnabled(false);
        vDelete.setVisibility(View.GONE);
        ImageLoader.getInstance().load(R.drawable.common_add_video).into(vVideoImg);

        mVideoEntity = null;
        vDuration.setText("");
        vDuration.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) {
            return;
        }

        if (REQUEST_CODE_VIDEO == requestCode) {
            onVideoSelected(data);
        }
    }

    /**
     * A missing result leaves the screen unchanged. A null video or empty path disables finish. A
     * valid pick shows its cover and duration and enables finish.
     */
    private void onVideoSelected(Intent data) {
        if (data == null) {
            return;
        }

        mVideoEntity = PhotoPicker.obtainVideoResult(data);
        if (mVideoEntity == null) {
            vFinish.setEnabled(false);
            return;
        }
        if (TextUtils.isEmpty(mVideoEntity.getPath())) {
            vFinish.setEnabled(false);
            return;
        }
        ImageLoader.getInstance()
                .load(mVideoEntity.getPath())
                .placeholder(R.drawable.common_user_placeholder)
                .into(vVideoImg);
        vDelete.setVisibility(View.VISIBLE);
        setDurationUI(mVideoEntity.getDuration());
        vDuration.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);
    }

    /**
     * Formats a duration in milliseconds as minutes and seconds; the UTC zone keeps local offsets
     * out of the result, so 75000 ms shows 01:15.
     */
    private void setDurationUI(long duration) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatter.format(duration);
        vDuration.setText(dateString);
    }

    @Override
    @NonNull
    protected String titleText() {
        return getString(R.string.setup_media_video_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.setup_media_video_desc);
    }

    @Override
    protected int examImage() {
        return R.drawable.apply_seller_exam_video;
    }

    @Override
    protected int getExamImageWidth() {
        return ScreenUtils.dp2Px(138);
    }

    @Override
    protected int getExamImageHeight() {
        return ScreenUtils.dp2Px(241);
    }

    /**
     * Upload completed: the dialog closes and the picked video's local path is returned under
     * INTENT_RESULT_CONTENT.
     */
    @Override
    public void onSaveToLocalSuccess(List<String> videoPathPlayList) {
        DialogMaker.dismissProgressDialog();
        Intent result = new Intent();
        result.putExtra(INTENT_RESULT_CONTENT, mVideoEntity.getPath());
        setResult(RESULT_OK, result);
        exitActivity();
    }

    /**
     * This screen finishes only through onSaveToLocalSuccess; here the dialog closes and a failure
     * is reported, leaving the user free to try again.
     */
    @Override
    public void onSaveResult(boolean success, @NonNull VideoEntity video,
                             @NonNull UserVideoEntity entity) {
        DialogMaker.dismissProgressDialog();
        if (!success) {
            ToastUtils.toastError(R.string.upload_failed);
        }
    }

    @Override
    public void onUploadCallback(boolean success) {
    }
}
