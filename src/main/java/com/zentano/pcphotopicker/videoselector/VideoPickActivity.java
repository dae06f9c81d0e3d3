/*
 * Hosts a video picker that lists videos from the device in a grid, filtered by an album chosen
 * from a drop-down list. The presenter checks permissions, queries the media store and calls back
 * with getAlbumSuccess and getVideoSuccess. In single-select mode, a tap opens a player for that
 * video. In multi-select mode, taps toggle the selection, and Preview or Sure returns it. Every
 * exit path sets a RESULT_OK intent whose "video_play_target" extra is a list of VideoEntity, then
 * leaves through quitWithAnimation. The adapters and the AlbumOptions singleton are shared state
 * that the listeners read after initContentView has built them.
 */
package com.zentano.pcphotopicker.videoselector;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcphotopicker.R;
import com.zentano.pcphotopicker.common.widget.DividerGridItemDecoration;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.loader.AlbumLoaderCallbacks;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.photoselector.AlbumAdapter;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcyinboentity.entity.UserVideoEntity;

import java.util.ArrayList;
import java.util.List;

public class VideoPickActivity extends BasePresenterActivity<VideoPickPresenter, IVideoContract.IView>
        implements IVideoContract.IView {
    /**
     * The two request codes let onActivityResult tell a single-video play result from a
     * multi-selection preview result.
     */
    private static final int REQUEST_VIDEO_PREVIEW_CODE = 1000;
    private static final int REQUEST_MULITY_VIDEO_PREVIEW_CODE = 1001;
    /**
     * Grid column count; it stays 4 unless AlbumOptions supplies a positive spanCount in
     * initContentView.
     */
    public int mSpanCount = 4;

    private View vSwitchAlbum;
    private TextView vAlbumName;
    private ImageView vAlbumArrow;
    private RecyclerView vVideoList;

    private View albumContainer;
    private RecyclerView vAlbumRecyclerView;
    private View vControlPannel;
    private TextView vPreview;
    private TextView vSure;
    private TextView vCancel;

    private VideoAdapter mVideoAdapter;
    private AlbumAdapter mAlbumAdapter;

    public static Intent newIntent(Context context) {
        return new Intent(context, VideoPickActivity.class);
    }

    @Override
    protected VideoPickPresenter initPresenter() {
        return new VideoPickPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_pick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        // A spanCount of zero or less is ignored, so the default of 4 columns stays.
        if (AlbumOptions.getInstance().spanCount > 0) {
            mSpanCount = AlbumOptions.getInstance().spanCount;
        }

        vSwitchAlbum = findViewById(R.id.vSwitchAlbum);
        vAlbumName = findViewById(R.id.vAlbumName);
        vAlbumArrow = findViewById(R.id.vAlbumArrow);
        vVideoList = findViewById(R.id.vVideoList);

        albumContainer = findViewById(R.id.albumContainer);
        vAlbumRecyclerView = findViewById(R.id.vAlbumRecyclerView);
        vCancel = findViewById(R.id.vCancel);

        vControlPannel = findViewById(R.id.vControlPannel);
        vPreview = findViewById(R.id.vPreview);
        vSure = findViewById(R.id.vSure);

        vAlbumRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Uses the video album type; the adapter starts with no data, and albums are filled in
        // later by getAlbumSuccess.
        mAlbumAdapter = new AlbumAdapter(AlbumLoaderCallbacks.AlbumType.TYPE_VIDEO, null);
        vAlbumRecyclerView.setAdapter(mAlbumAdapter);

        int space = ScreenUtils.dp2Px(4f);
        vVideoList.addItemDecoration(new DividerGridItemDecoration(space, space));
        mVideoAdapter = new VideoAdapter(this, null);
        // Videos chosen earlier are handed back as UserVideoEntity and preloaded as the selection
        // before the adapter is attached. Any entry that fromUserVideo turns into null is dropped,
        // so the starting count can be smaller than the given list.
        if (AlbumOptions.getInstance().videoList != null && !AlbumOptions.getInstance().videoList.isEmpty()) {
            List<VideoEntity> list = new ArrayList<>();
            for (UserVideoEntity videoEntity : AlbumOptions.getInstance().videoList) {
                VideoEntity video = VideoEntity.fromUserVideo(videoEntity);
                if (video != null) {
                    list.add(video);
                }
            }
            mVideoAdapter.addSelectData(list);
        }
        vVideoList.setLayoutManager(new GridLayoutManager(this, mSpanCount));
        vVideoList.setAdapter(mVideoAdapter);
        // Cell size is the screen width minus one gap per column plus one outer gap, split evenly.
        // For example, with a width of 1080 px, 4 columns and a 12 px gap: (1080 - 12*5)/4 = 255
        // px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mVideoAdapter.setSize((dm.widthPixels - space * (mSpanCount + 1)) / mSpanCount);

        // Single-select has no bottom panel, because a tap already ends the pick. Multi-select
        // shows "count of max", and both buttons stay disabled until at least one video is
        // selected, which can already be true from the preloaded list.
        if (!AlbumOptions.getInstance().mulitySelect) {
            vControlPannel.setVisibility(View.GONE);
        } else {
            int count = mVideoAdapter.getSelectList().size();
            String spannable = getString(R.string.select_count, count, AlbumOptions.getInstance().maxSelectable);
            vSure.setText(spannable);
            vSure.setEnabled(count > 0);
            vPreview.setEnabled(count > 0);
            vControlPannel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Image loads pause while the grid scrolls or flings and resume only once it is idle, so
        // thumbnails load only for rows that have come to rest.
        vVideoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resumeRequests(VideoPickActivity.this, null);
                } else {
                    ImageLoader.getInstance().pauseRequests(VideoPickActivity.this, null);
                }
            }
        });

        vSwitchAlbum.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                toggleAlbumList();
            }
        });
        albumContainer.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideAlbumList();
            }
        });
        mAlbumAdapter.setOnAlbumSelectedListener(new AlbumAdapter.OnAlbumSelectedListener() {
            @Override
            public void onAlbumSelected(Album album) {
                // Album id 0 is the combined entry, shown under a fixed default name. The same id
                // reaches the presenter, which then queries without a bucket filter.
                if (album.getId() == 0) {
                    vAlbumName.setText(R.string.default_video_album);
                } else {
                    vAlbumName.setText(album.getName());
                }
                hideAlbumList();
                presenter.getVideo(VideoPickActivity.this, album.getId());
            }
        });

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                quitWithAnimation();
            }
        });
        mVideoAdapter.setItemSelectedListener(new VideoAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(VideoAdapter.VideoHolder holder, VideoEntity video) {
                if (AlbumOptions.getInstance().mulitySelect) {
                    // selectVideo toggles the item at its adapter position and returns the new
                    // count. A negative value means the selection was refused, and the dialog then
                    // names maxSelectable.
                    int count = mVideoAdapter.selectVideo(vVideoList.getChildAdapterPosition(holder.itemView), video);
                    if (count < 0) {
                        showSelectErrorDialog();
                    } else {
                        String spannable = getString(R.string.select_count, count, AlbumOptions.getInstance().maxSelectable);
                        vSure.setText(spannable);
                        vSure.setEnabled(count > 0);
                        vPreview.setEnabled(count > 0);
                    }
                } else {
                    // Single-select opens a player through an implicit action. If starting it
                    // throws, for example because no app handles the action, the tapped video is
                    // returned at once, as a list like ensureSelected does.
                    Intent intent = new Intent();
                    intent.setAction("com.zentano.videoplayer.ACTION_PLAY");
                    intent.putExtra("video_play_target", video);
                    try {
                        startActivityForResult(intent, REQUEST_VIDEO_PREVIEW_CODE);
                    } catch (Exception e) {
                        Intent video_intent = new Intent();
                        ArrayList<VideoEntity> one = new ArrayList<>();
                        one.add(video);
                        video_intent.putParcelableArrayListExtra("video_play_target", one);
                        setResult(RESULT_OK, video_intent);
                        quitWithAnimation();
                    }
                }
            }
        });
        vPreview.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                // If no activity handles the preview action, the current selection is returned at
                // once through ensureSelected.
                intent.setAction("com.zentano.videoplayer.ACTION_PREVIEW");
                // Sends the whole current selection; a result of RESULT_OK from the preview screen
                // ends in ensureSelected.
                intent.putExtra("video_play_target", mVideoAdapter.getSelectList());

                try {
                    startActivityForResult(intent, REQUEST_MULITY_VIDEO_PREVIEW_CODE);
                } catch (Exception e) {
                    ensureSelected();
                }
            }
        });
        vSure.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                ensureSelected();
            }
        });
    }

    /**
     * Cannot be cancelled by back or an outside tap, so the user must press the acknowledge button
     * to close it.
     */
    private void showSelectErrorDialog() {
        CommonDialog d = new CommonDialog();
        d.setCancelable(false);
        d.setOk(getString(R.string.got_it))
                .setContent(getString(R.string.tips_select_max_video_error, AlbumOptions.getInstance().maxSelectable))
                .show(getSupportFragmentManager(), "select_error");
    }

    /**
     * Returns the multi-selection to the caller. If the adapter gives a null list, the result is
     * still RESULT_OK, but the intent carries no "video_play_target" extra.
     */
    public void ensureSelected() {
        ArrayList<VideoEntity> videoList = mVideoAdapter.getSelectList();
        Intent intent = new Intent();
        if (videoList != null) {
            intent.putParcelableArrayListExtra("video_play_target", videoList);
        }
        setResult(RESULT_OK, intent);
        quitWithAnimation();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Album loading starts here through MainThreadRunner, and with it the permission check and
        // the first video query that the presenter runs after the albums arrive.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                presenter.getAlbum(VideoPickActivity.this);
            }
        }, 100);
    }

    /**
     * Releases both adapters and the scroll listener, clears the shared PermissionsUtil state and
     * empties the image memory cache. The adapter fields are nulled, so no listener may touch them
     * after this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PermissionsUtil.getInstance().clear();
        if (mAlbumAdapter != null) {
            mAlbumAdapter.clean();
        }
        if (mVideoAdapter != null) {
            mVideoAdapter.clean();
        }
        if (vVideoList != null) {
            vVideoList.clearOnScrollListeners();
        }
        mAlbumAdapter = null;
        mVideoAdapter = null;
        ImageLoader.getInstance().clearMemoryCache();
    }

    private void toggleAlbumList() {
        // A visible container means the list is open, so the arrow rotates back and the list fades
        // out. Otherwise it is shown at full opacity with the arrow flipped, and alpha is forced
        // to 1 in case an earlier fade left it lower.
        if (albumContainer.getVisibility() == View.VISIBLE) {
            vAlbumArrow.animate().rotation(0).setDuration(300).start();
            hideAlbumList();
        } else {
            vAlbumArrow.animate().rotation(180).setDuration(300).start();
            albumContainer.setVisibility(View.VISIBLE);
            albumContainer.setAlpha(1);
        }
    }

    private void hideAlbumList() {
        vAlbumArrow.animate().rotation(0).setDuration(300).start();
        // The container only becomes GONE when the fade ends, and alpha is then reset to 1 so the
        // next toggle shows it opaque. A cancelled fade leaves visibility and alpha as they were.
        albumContainer.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                albumContainer.setVisibility(View.GONE);
                albumContainer.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    @Override
    public void getAlbumSuccess(List<Album> albums) {
        if (albums != null) {
            mAlbumAdapter.addAlbums(albums);
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getVideoSuccess(Cursor cursor) {
        // The same cursor goes to both adapters: the album adapter gets it along with this
        // context, and the grid adapter swaps it in through changeCursor.
        mAlbumAdapter.setFirst(this, cursor);
        mVideoAdapter.changeCursor(cursor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled player or preview leaves the picker open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VIDEO_PREVIEW_CODE:
                    // The player returns one video; the caller gets it as a list like ensureSelected.
                    ArrayList<VideoEntity> one = new ArrayList<>();
                    // A missing data intent or extra still finishes the activity, with an empty
                    // list as the result.
                    VideoEntity played = data == null ? null : (VideoEntity) data.getParcelableExtra("video_play_target");
                    if (played != null) {
                        one.add(played);
                    }
                    setResult(resultCode, new Intent().putParcelableArrayListExtra("video_play_target", one));
                    quitWithAnimation();
                    break;
                case REQUEST_MULITY_VIDEO_PREVIEW_CODE:
                    ensureSelected();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards grant results to the PermissionsUtil singleton, which completes the
        // checkPermissions calls started by the presenter.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-out-bottom exit as quitWithAnimation, so back and an in-app exit
        // look the same.
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
    }

    /**
     * The transition is overridden right after exitActivity, so the screen slides out downward
     * instead of using the default close animation.
     */
    private void quitWithAnimation() {
        exitActivity();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
    }

    @Override
    protected IVideoContract.IView createView() {
        return this;
    }
}
