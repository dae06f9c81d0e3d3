/*
 * Shows the user's share posters in a horizontal, page-snapping carousel and lets the user share
 * the centred poster to several platforms or save it as a PNG. initData asks the presenter for the
 * posters, and showUserShareBill hands them to the adapter. During a swipe, mCurrentItemOffset
 * adds up the horizontal scroll since the last page change, and mCurrentPos holds the selected
 * page. Together they drive the scale and fade of the current and next posters, and
 * onPagerSelected resets both. Share outcomes come back through shareResult, and activity results
 * are passed on to the ShareHelper singleton.
 */
package com.zentano.sutang.invite.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.share.ShareHelper;
import com.zentano.pclogin.share.ShareListener;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;
import com.zentano.sutang.util.RVPagerChangeListenerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Desc: 邀请的主页面
 */

public class InviteDetailActivity extends BasePresenterActivity<InviteDetailPresenter, InviteDetailContract.IView>
        implements ShareListener, InviteDetailContract.IView {

  /**
   * Poster opacity when progress is 1, so a fully shrunk side poster is drawn at 60% opacity.
   */
  private static final float ANIMATION_END_ALPHA = .6f;
  /**
   * Scale given to a poster's text block while it is hidden.
   */
  private static final float ANIMATION_END_SCALE = .9f;

  /**
   * Modes for updateItemViewAnimation: CONSTANT changes only the poster image, SHOW also animates
   * the text in, and HIDE snaps the text out.
   */
  private static final int VIEW_STATE_CONSTANT = 0;
  private static final int VIEW_STATE_SHOW = 1;
  private static final int VIEW_STATE_HIDE = 2;


  private ImageView vShareBg;
  private TextView vShareToWx;
  private TextView vShareToCircleOfFriends;
  private TextView vShareToQq;
  private TextView vShareToZone;
  private TextView vSavePic;
  private RecyclerView vRecycler;
  private ImageView vHeadBack;
  private PosterAdapter mAdapter;

  private LinearLayoutManager mLayoutManager;
  private SnapHelper mSnapHelper;

  /**
   * Sum of dx since the last page selection. A positive sum means the swipe heads toward the next
   * position, and a negative sum toward the previous one.
   */
  private AtomicInteger mCurrentItemOffset = new AtomicInteger(0);
  /**
   * Adapter position of the page the snap helper last reported as selected. It starts at 0, the
   * first poster.
   */
  private int mCurrentPos = 0;
  private List<PcTypes.ShareInfo> mShareInfoList;

  public static Intent newIntent(@NonNull Context context) {
    return new Intent(context, InviteDetailActivity.class);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_invite_detail;
  }

  @Override
  protected InviteDetailPresenter initPresenter() {
    return new InviteDetailPresenter();
  }

  @Override
  protected InviteDetailContract.IView createView() {
    return this;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the flag is already false while the base onCreate runs.
    this.needChangeStatusBar = false;
    super.onCreate(savedInstanceState);
    // With a translucent status bar, content starts under it, which is why initContentView adds a
    // status-bar-height top margin to the back button and the carousel.
    StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
  }

  @Override
  protected void initContentView() {
    super.initContentView();

    vShareBg = (ImageView) findViewById(R.id.vShareBg);
    vShareToWx = (TextView) findViewById(R.id.vShareToWx);
    vShareToCircleOfFriends = (TextView) findViewById(R.id.vShareToCircleOfFriends);
    vShareToQq = (TextView) findViewById(R.id.vShareToQq);
    vShareToZone = (TextView) findViewById(R.id.vShareToZone);
    vSavePic = (TextView) findViewById(R.id.vSavePic);
    vRecycler = (RecyclerView) findViewById(R.id.vRecycler);
    vHeadBack = findViewById(R.id.vHeadBack);
    // 设置沉浸式状态栏占位
    ((ViewGroup.MarginLayoutParams) vHeadBack.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(this);

    // 替换掉原有的布局
    headerLayout.setVisibility(View.GONE);
    ((ViewGroup.MarginLayoutParams) vRecycler.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(this);

    // Runs after the views are bound, because it configures vRecycler.
    initRecyclerView();
  }

  private void initRecyclerView() {
    mLayoutManager = new LinearLayoutManager(this);
    // Horizontal layout plus PagerSnapHelper makes one poster settle in place per swipe.
    // findSnapView in the save and share paths depends on that snapping.
    mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    vRecycler.setLayoutManager(mLayoutManager);

    mSnapHelper = new PagerSnapHelper();
    mSnapHelper.attachToRecyclerView(vRecycler);

    // The helper turns raw scroll events into onScrolled and onPagerSelected callbacks, using the
    // snap helper to find the page.
    RVPagerChangeListenerHelper rvPagerChangeListenerHelper = new RVPagerChangeListenerHelper(
            mSnapHelper,
            new RVPagerChangeListenerHelper.OnPagerChangeListener() {
              @Override
              public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Accumulates dx so the offset is the distance travelled since the last
                // onPagerSelected reset.
                mCurrentItemOffset.getAndAdd(dx);
                Logger.i(TAG + "::mCurrentItemOffset = " + mCurrentItemOffset.get());
                // 正数是向左滚动 负数是向右滚动
                int targetPos = mCurrentItemOffset.get() >= 0 ? mCurrentPos + 1 : mCurrentPos - 1;
                // The neighbour being swiped toward. It is null when its position is negative or
                // not laid out, and then nothing is animated for it.
                View targetView = getItemViewByPos(targetPos);
                if (targetView != null) {
                  // Fraction of one page step covered. The divisor is poster width plus an eighth
                  // of the screen width, so on a 1080px screen it is POSTER_WIDTH + 135. Nothing
                  // clamps the result, so swiping past one step takes it above 1.
                  float currentPercent = Math.abs(mCurrentItemOffset.get()) * 1.0f
                          / (PosterAdapter.POSTER_WIDTH + ScreenUtils.getScreenSize().x * .125f);
                  // 越来越小
                  updateItemViewAnimation(targetView, 1 - currentPercent);
                }

                // The current page gets the fraction itself, so it shrinks and fades as the swipe
                // proceeds, while the incoming page gets 1 minus it and grows back.
                View currentView = getItemViewByPos(mCurrentPos);
                if (currentView != null) {
                  float currentPercent = Math.abs(mCurrentItemOffset.get()) * 1.0f
                          / (PosterAdapter.POSTER_WIDTH + ScreenUtils.getScreenSize().x * .125f);
                  Logger.d(TAG + "::currentPercent = " + currentPercent);
                  updateItemViewAnimation(currentView, currentPercent);
                }
              }

              @Override
              public void onPagerSelected(int pos) {
                Logger.d(TAG + "::onPagerSelected position = " + pos);
                // Record the new page and zero the offset, so the next swipe's fractions are
                // measured from this page rather than the previous one.
                mCurrentPos = pos;
                // 滑动需要重置
                mCurrentItemOffset.set(0);
                // Progress 0 restores the selected poster to full size and opacity and animates
                // its text in. Progress 1 leaves both neighbours at 0.9 scale and 0.6 opacity with
                // hidden text. For position 0, pos - 1 is negative, so the helper returns null and
                // the call does nothing.
                updateItemViewAnimation(getItemViewByPos(mCurrentPos), 0, VIEW_STATE_SHOW);
                updateItemViewAnimation(getItemViewByPos(mCurrentPos - 1), 1, VIEW_STATE_HIDE);
                updateItemViewAnimation(getItemViewByPos(mCurrentPos + 1), 1, VIEW_STATE_HIDE);
              }

              @Override
              public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

              }
            });
    // 设置初始化数据源
    mAdapter = new PosterAdapter(this, new ArrayList<>());
    // The adapter starts empty; showUserShareBill fills it once the presenter answers.
    vRecycler.setAdapter(mAdapter);
    vRecycler.setNestedScrollingEnabled(false);
    // Registered last, after the layout manager, snap helper and adapter are in place.
    vRecycler.addOnScrollListener(rvPagerChangeListenerHelper);
  }


  /**
   * Returns null for a negative position, before initRecyclerView has created the layout manager,
   * or when the position has no laid-out view, such as one scrolled far off screen.
   */
  private View getItemViewByPos(int pos) {
    if (pos < 0 || mLayoutManager == null) {
      return null;
    }

    View childView = mLayoutManager.findViewByPosition(pos);
    if (childView == null) {
      return null;
    }
    View itemView = mLayoutManager.findContainingItemView(childView);
    return itemView;
  }

  /**
   * Scroll-driven updates touch only the poster image and leave the text block as it is.
   */
  private void updateItemViewAnimation(View itemView, float progress) {
    updateItemViewAnimation(itemView, progress, VIEW_STATE_CONSTANT);
  }

  /**
   * Linear interpolation on progress: 0 gives scale 1 and alpha 1, 0.5 gives scale 0.95 and alpha
   * 0.8, and 1 gives scale 0.9 and alpha 0.6.
   */
  private void updateItemViewAnimation(View itemView, float progress, int viewState) {
    if (itemView == null) {
      return;
    }

    View vRoot = itemView.findViewById(R.id.vRoot);
    ImageView vPoster = itemView.findViewById(R.id.vPoster);
    View vPosterText = itemView.findViewById(R.id.vPosterText);

    // Item views lacking any of the three ids are skipped rather than partly updated.
    if (vRoot == null || vPoster == null || vPosterText == null) {
      return;
    }

    // 缩放图片的宽高 插值法 f(x) = 1 - m(x) * 0.1
    float scale = 1.0f - progress * (1 - 0.9f);
    vPoster.setScaleX(scale);
    vPoster.setScaleY(scale);

    // 缩小时，降低透明度 f(x) = 1 - m(x)* 0.4
    float alpha = 1.0f - progress * (1 - ANIMATION_END_ALPHA);
    vPoster.setAlpha(alpha);

    if (viewState == VIEW_STATE_CONSTANT) {
      return;
    } else if (viewState == VIEW_STATE_SHOW) {
      // Fades and scales the text back to full over 100 ms.
      vPosterText.animate()
              .alpha(1f)
              .scaleX(1f)
              .scaleY(1f)
              .setDuration(100)
              .start();
    } else {
      // Any state other than CONSTANT or SHOW hides the text at once, with no animation.
      vPosterText.setAlpha(0f);
      vPosterText.setScaleX(ANIMATION_END_SCALE);
      vPosterText.setScaleY(ANIMATION_END_SCALE);
    }
  }


  @Override
  protected void initViewListener() {
    super.initViewListener();
    vHeadBack.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        exitActivity();
      }
    });

    vShareToWx.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        Logger.i(TAG + "::click vShareToWx");
        // The WeChat targets take the bitmap directly. getCurrentPosBitmap returns null when no
        // poster is snapped in place.
        ShareHelper.getInstance().shareImgToWx(getCurrentPosBitmap(), InviteDetailActivity.this);
      }
    });

    vShareToCircleOfFriends.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        Logger.i(TAG + "::click vShareToCircleOfFriends");
        ShareHelper.getInstance().shareImgToCircleOfFriends(getCurrentPosBitmap(), InviteDetailActivity.this);
      }
    });

    vShareToQq.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        Logger.i(TAG + "::click vShareToQq");
        // The QQ targets need a file, so the poster is first written to the temp directory. An
        // empty path means one of saveBitmapToPath's checks failed, and sharing is abandoned with
        // a toast.
        String cacheFilePath = saveBitmapToCache();
        if (TextUtils.isEmpty(cacheFilePath)) {
          ToastUtils.toastNormal("分享失败！");
          return;
        }
        ShareHelper.getInstance().shareImgToQQ(InviteDetailActivity.this, cacheFilePath, InviteDetailActivity.this);
      }
    });

    vShareToZone.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        Logger.i(TAG + "::click vShareToZone");
        String cacheFilePath = saveBitmapToCache();
        if (TextUtils.isEmpty(cacheFilePath)) {
          ToastUtils.toastNormal("分享失败！");
          return;
        }
        // QQ Zone takes a list of paths, here with just the one cached file.
        ArrayList<String> imgList = new ArrayList<>();
        imgList.add(cacheFilePath);
        ShareHelper.getInstance().shareImgToQQZone(InviteDetailActivity.this, imgList, InviteDetailActivity.this);
      }
    });

    vSavePic.setOnClickListener(new CustomClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Saves to the public photo directory, which also triggers the media scan. The toast
        // reports only whether a path came back.
        String filePath = saveBitmapToLocal();
        if (TextUtils.isEmpty(filePath)) {
          ToastUtils.toastNormal("保存失败！");
        } else {
          ToastUtils.toastNormal("保存成功");
        }
      }
    });
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    super.initData(savedInstanceState);
    // The result comes back later through showUserShareBill or getUserShareBillFailed.
    if (presenter != null) {
      presenter.getUserShareBill();
    }
  }

  @Override
  public void showUserShareBill(List<PcTypes.ShareInfo> shareInfoList) {
    Logger.i(TAG + "::showUserShareBill");
    // If the adapter does not exist yet, the list is dropped rather than stored.
    if (mAdapter == null) {
      return;
    }
    mShareInfoList = shareInfoList;
    mAdapter.setDatas(shareInfoList);
  }

  @Override
  public void getUserShareBillFailed(int code) {
    // Failure is only logged, so the carousel stays empty.
    Logger.i(TAG + "::getUserShareBillFailed code = " + code);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The ShareHelper singleton was given this activity as its listener during sharing, and clear
    // is called when the activity is destroyed.
    ShareHelper.getInstance().clear();
  }


  /**
   * Writes the snapped poster's bitmap as a PNG in diskPath and returns its absolute path. It
   * returns "" when the directory is empty, no item is fully visible, there is no snap view or
   * containing item view, or the poster has no drawable.
   */
  private String saveBitmapToPath(String diskPath, boolean isLocal) {
    if (TextUtils.isEmpty(diskPath)) {
      return "";
    }
    // -1 means no item is completely on screen, for example mid-swipe or with an empty list.
    if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == -1) {
      Logger.w(TAG + "::saveBitmapToLocal getPos illegal,please check");
      return "";
    }

    View snapView = mSnapHelper.findSnapView(mLayoutManager);
    if (snapView == null) {
      Logger.w(TAG + "::saveBitmapToLocal snapView is null,please check");
      return "";
    }
    View view = mLayoutManager.findContainingItemView(snapView);
    if (view == null) {
      return "";
    }

    ImageView vPoster = view.findViewById(R.id.vPoster);
    BitmapDrawable drawable = (BitmapDrawable) vPoster.getDrawable();
    if (drawable == null) {
      return "";
    }
    Bitmap bitmap = drawable.getBitmap();

    File saveDirFile = new File(diskPath);
    // The mkdirs result is not checked; an existing directory is fine.
    saveDirFile.mkdirs();
    // Names the file by the current millisecond count, so a value of 123456 gives 123456.png.
    String fileName = String.format("%d.png", System.currentTimeMillis());
    File picFile = new File(saveDirFile, fileName);
    com.zentano.pcuikit.util.BitmapUtils.saveBitmapIntoFile(bitmap, picFile, Bitmap.CompressFormat.PNG);
    // 发送广播刷新相册
    if (isLocal) {
      // Only saves to the public path announce the file to the media scanner so gallery apps pick
      // it up. Temp files for QQ are not announced.
      Intent intentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      Uri uri = Uri.fromFile(picFile);
      intentBroadcast.setData(uri);
      sendBroadcast(intentBroadcast);
    }
    return picFile.getAbsolutePath();
  }

  /**
   * Uses the same snapped-poster lookup as saveBitmapToPath but converts the drawable through
   * BitmapUtils. It returns null instead of "" on each failed check.
   */
  private Bitmap getCurrentPosBitmap() {
    if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == -1) {
      Logger.w(TAG + "::saveBitmapToLocal getPos illegal,please check");
      return null;
    }

    View snapView = mSnapHelper.findSnapView(mLayoutManager);
    if (snapView == null) {
      Logger.w(TAG + "::saveBitmapToLocal snapView is null,please check");
      return null;
    }
    View view = mLayoutManager.findContainingItemView(snapView);
    if (view == null) {
      return null;
    }

    ImageView vPoster = view.findViewById(R.id.vPoster);
    return com.zentano.pcuikit.util.BitmapUtils.drawableToBitmap(vPoster.getDrawable());
  }

  /**
   * Public photo directory, announced to the media scanner.
   */
  private String saveBitmapToLocal() {
    return saveBitmapToPath(Constants.PHOTO_PATH, true);
  }

  /**
   * Temp directory, used only to hand a file path to the QQ share calls.
   */
  private String saveBitmapToCache() {
    return saveBitmapToPath(Constants.TMP_PHOTO_PATH, false);
  }

  /**
   * The share type is ignored, and each result code maps to one toast. Codes other than the five
   * listed show nothing.
   */
  @Override
  public void shareResult(int type, int resultCode, String msg) {
    Logger.i(TAG + "::shareResult tyoe = " + type + " code = " + resultCode + " msg = " + msg);
    switch (type) {
      default:
        if (resultCode == ShareHelper.SHARE_RESULT_SUCCESS) {
          ToastUtils.toastNormal("分享成功！");
        } else if (resultCode == ShareHelper.SHARE_RESULT_FAILED) {
          ToastUtils.toastNormal("分享失败！");
        } else if (resultCode == ShareHelper.SHARE_RESULT_CANCEL) {
          ToastUtils.toastNormal("分享已取消");
        } else if (resultCode == ShareHelper.SHARE_RESULT_NO_INSTALL_QQ) {
          ToastUtils.toastNormal("未安装QQ，无法分享");
        } else if (resultCode == ShareHelper.SHARE_RESULT_NO_INSTALL_WX) {
          ToastUtils.toastNormal("未安装微信，无法分享");
        }
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.i(TAG + "::onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
    // Every activity result is passed to ShareHelper after logging, whatever the request code.
    ShareHelper.getInstance().onResult(requestCode, resultCode, data);
  }


}
