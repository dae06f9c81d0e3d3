/*
 * Shows a vertically swiping pager of videos, one IjkVideoFragment per entry, where only the
 * selected page plays. The list comes either from a UserVideoEntity extra or, under the preview
 * action, from VideoEntity items converted one by one. currentPosition is the shared state: page
 * selection updates it, and processPlayList uses it to play that fragment and pause every other
 * one. Resume plays the current page and stop pauses all of them. Cancel and OK finish with
 * RESULT_CANCELED or RESULT_OK and no result data.
 */
package com.zentano.sutang.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.VerticalViewPager;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.personal.IjkVideoFragment;
import com.zentano.sutang.personal.MyFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPreviewActivity extends BaseUiActivity {

    /**
     * When this extra is present, the preview-action conversion in initData is skipped entirely.
     */
    private static final String ARG_VIDEO_LIST = "video_list";

    private VerticalViewPager vPager;

    private View vOperateLayout;
    private TextView vCancel;
    private TextView vOk;

    private MyFragmentStatePagerAdapter adapter;
    /**
     * Holds the fragments in pager order. processPlayList indexes this list, not videoList, when
     * it compares against currentPosition.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    private List<UserVideoEntity> videoList;
    /**
     * Starts at 0, so the first page is the one played at launch.
     */
    private int currentPosition;

    public static Intent newIntent(Context context, List<UserVideoEntity> videoList) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        // The list is copied into an ArrayList because putParcelableArrayListExtra takes only that
        // type. A null or empty list adds no extra, and the pager then stays empty.
        if (videoList != null && !videoList.isEmpty()) {
            ArrayList<UserVideoEntity> list = new ArrayList<>();
            list.addAll(videoList);
            intent.putParcelableArrayListExtra(ARG_VIDEO_LIST, list);
        }
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the status bar is made translucent right after instead.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        headerLayout.setVisibility(View.GONE);
        vPager = findViewById(R.id.vPager);
        vOperateLayout = findViewById(R.id.vOperateLayout);
        vCancel = findViewById(R.id.vCancel);
        vOk = findViewById(R.id.vOk);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED);
                exitActivity();
            }
        });
        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK);
                exitActivity();
            }
        });
        vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;

                // Plays the newly selected page and pauses all the others.
                processPlayList(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        Intent intent = getIntent();
        videoList = intent.getParcelableArrayListExtra(ARG_VIDEO_LIST);
        // Conversion runs only when no UserVideoEntity list was passed and the intent carries the
        // preview action.
        if (videoList == null
                && TextUtils.equals(intent.getAction(), "com.zentano.videoplayer.ACTION_PREVIEW")) {
            List<VideoEntity> videoList = intent.getParcelableArrayListExtra("video_play_target");
            if (videoList != null && !videoList.isEmpty()) {
                for (VideoEntity videoEntity : videoList) {
                    if (videoEntity != null) {
                        UserVideoEntity userVideoEntity = new UserVideoEntity();
                        String path = videoEntity.getPath();
                        // With no file path, the whole Uri string is used. If both are
                        // missing, video is null.
                        if (TextUtils.isEmpty(path) && videoEntity.getUri() != null) {
                            path = videoEntity.getUri().toString();
                        }
                        userVideoEntity.video = path;
                        userVideoEntity.cover = videoEntity.getThumbnail();
                        // Width, height, duration and thumbnail are copied as-is; none of them is
                        // checked here.
                        userVideoEntity.width = videoEntity.getWidth();
                        userVideoEntity.height = videoEntity.getHeight();
                        userVideoEntity.duration = videoEntity.getDuration();
                        // The list is created only on the first non-null entry, so an input made
                        // entirely of nulls leaves videoList null and initViewPager does nothing.
                        if (this.videoList == null) {
                            this.videoList = new ArrayList<>();
                        }
                        this.videoList.add(userVideoEntity);
                    }
                }

            }
        }
        initViewPager();
    }

    private void initViewPager() {
        if (videoList == null || videoList.isEmpty()) return;

        // Null entries get no fragment, so later fragments move up one index in fragmentList.
        for (int i = 0; i < videoList.size(); i++) {
            UserVideoEntity videoEntity = videoList.get(i);
            if (videoEntity != null) {
                IjkVideoFragment fragment = new IjkVideoFragment();
                fragment.setVideoEntity(videoEntity);
                // The fragment for the starting position is asked to play before it is attached to
                // the pager.
                if (currentPosition == i) {
                    fragment.play();
                }
                fragmentList.add(fragment);
            }
        }
        adapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), fragmentList);
        vPager.setAdapter(adapter);
        // Keeps up to 10 pages on each side of the current one alive, capped at the number of
        // pages. For example, 4 videos give a limit of 4, so every fragment stays live and
        // processPlayList can reach them all.
        vPager.setOffscreenPageLimit(Math.min(10, fragmentList.size()));
        // Moves the pager to the starting page, which is 0 on a fresh launch.
        vPager.setCurrentItem(currentPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the fragment references and asks the adapter to tear down, then clears the image
        // loader's memory cache of covers.
        if (fragmentList != null)
            fragmentList.clear();
        if (adapter != null)
            adapter.destroy();
        ImageLoader.getInstance().clearMemoryCache();
        try{
            IjkMediaPlayer.native_profileEnd();
        }catch (Throwable t){
            Logger.e(TAG + " IjkMediaPlayer.native_profileEnd() exception " + t.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Passing true pauses every fragment, including the current one.
        processPlayList(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passing false plays currentPosition's fragment and pauses the rest. This also runs when
        // the screen first appears.
        processPlayList(false);
    }

    private void processPlayList(boolean pause) {
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment instanceof IjkVideoFragment) {
                // A pause request, or any index other than the current one, pauses the fragment;
                // only the current index is played.
                if (pause || currentPosition != i)
                    ((IjkVideoFragment) fragment).pause();
                else
                    ((IjkVideoFragment) fragment).play();
            }
        }
    }
}
