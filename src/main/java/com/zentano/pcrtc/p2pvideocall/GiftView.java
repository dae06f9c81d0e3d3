/*
 * Plays incoming gifts one at a time over the call screen and records each one in a scrolling
 * history list. Gifts enter a deque from notifications, addGiftAndShow or sendGift. showGift polls
 * one, sizes and plays its SVGA animation, and when that ends or fails, an info card slides in,
 * holds, fades and is removed. Removing the card appends the gift name to the GiftHistoryAdapter
 * list, notifies the listener on the receiving side, clears the busy flags and pulls the next
 * gift. A scroll listener tracks the fully visible rows so the mask layout can shade the list
 * edges.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.view.ShapedImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class GiftView extends ConstraintLayout implements PcNotification.PcNotificationListener {
    private static final String TAG = "GiftView";

    /**
     * Last known first and last fully visible adapter positions, -1 until a layout pass reports
     * real ones; only updatePos writes them.
     */
    private AtomicInteger mFirstCompletelyVisiblePos = new AtomicInteger(-1);
    private AtomicInteger mLastCompletelyVisiblePos = new AtomicInteger(-1);
    /**
     * Set after an insert so the next scroll pass stores positions again.
     */
    private boolean mNeedUpdateVisiblePos = false;
    /**
     * True while position 0, the newest row and the bottom of the reversed list, is fully visible;
     * addGift uses it to decide on auto-scroll and the rebind of row 1.
     */
    private boolean mShowGiftListBottom = true;
    /**
     * mGiftIsShowing spans the whole sequence from polling a gift to removing its card;
     * mGiftInfoIsShowing spans only the card's animation.
     */
    private boolean mGiftIsShowing = false;
    private boolean mGiftInfoIsShowing = false;
    private GiftHistoryAdapter mAdapter;
    private AnimatorSet mAnimatorSet;
    private Context mContext;
    private CustomMaskLayout vGiftMaskLayout;
    private RecyclerView vGiftList;
    private LinearLayoutManager mLayoutManager;
    private SVGAImageView vGiftAnimation;
    private SVGAParser mParser;
    private ForegroundColorSpan mGiftColorSpan;
    // 送出了礼物
    private SpannableStringBuilder mGiftSpanString;
    /**
     * The gift being shown, set by showGift or testAddGift and read by the card and history steps.
     */
    private PcTypes.Gift mGift;
    /**
     * Pending gifts in arrival order; showGift polls from the head.
     */
    private Deque<PcTypes.Gift> mGiftDeque = new ArrayDeque<>();
    private String mAvatar;
    private String mDisplayName;
    private boolean mBuyer = false; // 是否为买家
    private GiftAnimationListener mGiftAnimationListener;

    public interface GiftAnimationListener {
        /**
         * Called from addGift only when this view is not in buyer mode.
         */
        void animationFinished(PcTypes.Gift gift, int num);
    }

    public GiftView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout into this view and builds the span, builder and parser; the list's
     * layout manager and adapter are created later in onFinishInflate.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_gift_view, this);
        vGiftMaskLayout = view.findViewById(R.id.vGiftMaskLayout);
        vGiftList = view.findViewById(R.id.vGiftList);
        vGiftAnimation = view.findViewById(R.id.vGiftAnimation);
        mGiftColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_4));
        mGiftSpanString = new SpannableStringBuilder();
        mParser = new SVGAParser(mContext);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // reverseLayout is true, so position 0 sits at the bottom and a gift inserted at index 0
        // appears at the bottom of the list.
        mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, true);
        vGiftList.setLayoutManager(mLayoutManager);
        vGiftList.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new GiftHistoryAdapter(mContext);
        vGiftList.setAdapter(mAdapter);
        // The history prefix depends on the role and reads mDisplayName at this moment.
        if (mBuyer) {
            mAdapter.setTextPrefix("你送出了 ");
        } else {
            mAdapter.setTextPrefix(mDisplayName + "送你 ");
        }
        initViewListener();
    }

    private void initViewListener() {
        vGiftAnimation.setCallback(new SVGACallback() {
            @Override
            public void onPause() {
            }

            @Override
            public void onFinished() {
                // When an SVGA playback ends, the flow moves on to the info card.
                giftAnimationFinished();
            }

            @Override
            public void onRepeat() {
            }

            @Override
            public void onStep(int i, double v) {
            }
        });
        vGiftList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only real movement triggers a recount, which runs through MainThreadRunner.
                if (dx != 0 || dy != 0) {
                    MainThreadRunner.run(new Runnable() {
                        @Override
                        public synchronized void run() {
                            updateVisiblePos();
                        }
                    });
                }
            }
        });
        registerNotification(true);
    }

    private void giftAnimationFinished() {
        vGiftAnimation.setVisibility(View.GONE);
        // The card follows only when a current gift is set; otherwise only the animation view is
        // hidden.
        if (mGift != null) {
            showGiftHistoryAnimation();
        }
    }

    /**
     * Reads the fully visible positions, stores them through updatePos, then tells the mask which
     * edges have rows out of view. Example: with 10 rows and positions 0 to 4 fully visible, the
     * bottom shows because first is 0, the top does not because 4 is not 9, and setDrawShadow gets
     * (true, false).
     */
    private void updateVisiblePos() {
        int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastPos = mLayoutManager.findLastCompletelyVisibleItemPosition();
        updatePos(mFirstCompletelyVisiblePos, firstPos);
        updatePos(mLastCompletelyVisiblePos, lastPos);
        // Cleared only after both positions are stored, so the forced store applies to first and
        // last alike.
        mNeedUpdateVisiblePos = false;
        mShowGiftListBottom = mFirstCompletelyVisiblePos.get() == 0;
        boolean showGiftListTop = (mLastCompletelyVisiblePos.get() == mLayoutManager.getItemCount() - 1);
        vGiftMaskLayout.setDrawShadow(!showGiftListTop, !mShowGiftListBottom);
        Logger.i("mFirstCompletelyVisiblePos = " + mFirstCompletelyVisiblePos.get() + " showGiftListTop = " + showGiftListTop + " mShowGiftListBottom = " + mShowGiftListBottom);
    }

    /**
     * Whichever branch runs, the net effect is that pos takes newPos when newPos is a real
     * position and stays unchanged when newPos is NO_POSITION (-1).
     */
    private void updatePos(AtomicInteger pos, int newPos) {
        if (pos.get() == newPos && !mNeedUpdateVisiblePos) {
            // ignore
        } else {
            if (newPos == RecyclerView.NO_POSITION) {
                return;
            }
            if (pos.get() == RecyclerView.NO_POSITION) {
                pos.set(newPos);
                return;
            }
            if (pos.get() == newPos) {
                return;
            }
            pos.set(newPos);
        }
    }

    public View getGiftListLayout() {
        return vGiftMaskLayout;
    }

    public boolean giftListCanShowAnimation() {
        // True only while the list layout is VISIBLE and no info card is animating.
        return vGiftMaskLayout.getVisibility() == View.VISIBLE && !mGiftInfoIsShowing;
    }

    // 显示礼物
    private void showGift() {
        // mGiftIsShowing allows one gift at a time. Only the info card's end listener clears it,
        // and that listener then pulls the next gift. A gift whose animation fails to load goes
        // straight to its info card.
        if (!mGiftIsShowing && !mGiftDeque.isEmpty()) {
            Logger.i(TAG + "::showGift giftDequeSize = " + mGiftDeque.size());
            mGift = mGiftDeque.poll();
            if (mGift != null) {
                // Set before the asynchronous animation starts, so gifts that arrive meanwhile
                // only queue up.
                mGiftIsShowing = true;
                showGiftAnimation(mGift);
            }
        } else {
            Logger.w(TAG + "::giftIsShowing or giftDeque is empty");
        }
    }

    // 设置礼物动画播放的尺寸
    private void showGiftAnimation(@NonNull PcTypes.Gift giftInfo) {
        // After clear() nulls the parser, this returns at once and neither the animation nor the
        // card runs.
        if (mParser == null) {
            return;
        }
        try {
            ViewGroup.LayoutParams lp = vGiftAnimation.getLayoutParams();
            // Any option other than 0, 1 or 2 leaves the layout params as they were.
            if (giftInfo.getAnimationSizeOption() == 0) {
                //动画尺寸模式, 0: 代表使用动画长宽; 1: 代表使用宽度自适应; 2: 代表使用高度自适应;
                lp.width = ScreenUtils.dp2Px(giftInfo.getAnimationWidth());
                lp.height = ScreenUtils.dp2Px(giftInfo.getAnimationLength());
            } else if (giftInfo.getAnimationSizeOption() == 1) {
                // 代表使用宽度自适应
                lp.width = ScreenUtils.getScreenSize().x;
                // Width fills the screen and height keeps the gift's ratio, using integer math.
                // Example: screen width 1080 and a gift with width 300 and length 600 give height
                // 1080 * 600 / 300 = 2160.
                lp.height = ScreenUtils.getScreenSize().x * giftInfo.getAnimationLength() / giftInfo.getAnimationWidth();
            } else if (giftInfo.getAnimationSizeOption() == 2) {
                //代表使用高度自适应
                lp.height = ScreenUtils.getScreenSize().y;
                // Height fills the screen and width keeps the ratio. Example: screen height 1920,
                // width 400 and length 800 give width 1920 * 400 / 800 = 960.
                lp.width = ScreenUtils.getScreenSize().y * giftInfo.getAnimationWidth() / giftInfo.getAnimationLength();
            }

            // Both outcomes reach giftAnimationFinished: success through the view's SVGACallback
            // when playback ends, and failure directly from onError.
            mParser.decodeFromURL(new URL(giftInfo.getAnimation()), new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                    SVGADrawable drawable = new SVGADrawable(videoItem);
                    vGiftAnimation.setImageDrawable(drawable);
                    vGiftAnimation.setVisibility(View.VISIBLE);
                    vGiftAnimation.startAnimation();
                }

                @Override
                public void onError() {
                    Logger.w(TAG + "::showGiftAnimation onError please check!");
                    // Switches to the main thread before touching views.
                    MainThreadRunner.run(new Runnable() {
                        @Override
                        public void run() {
                            giftAnimationFinished();
                        }
                    });
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.w(TAG + "::showGiftAnimation e = " + e.toString());
            // A malformed URL skips the animation and goes straight to the info card, the same as
            // a decode error.
            giftAnimationFinished();
        }
    }

    // 显示礼物弹框动画
    private void showGiftHistoryAnimation() {
        // With no current gift or no avatar, this returns before any view work and leaves the busy
        // flags as they are.
        if (mGift == null || TextUtils.isEmpty(mAvatar)) {
            Logger.w(TAG + "::showGiftHistoryAnimation nullPointerException!");
            return;
        }

        // Hides the history list while the card is on screen.
        vGiftMaskLayout.setVisibility(View.GONE);
        final View historyView = LayoutInflater.from(mContext).inflate(R.layout.layout_gift_info, this, false);
        ShapedImageView avatar = historyView.findViewById(R.id.vAvatar);
        TextView userName = historyView.findViewById(R.id.vUserName);
        TextView content = historyView.findViewById(R.id.vContent); // 送出了 魅力城堡
        ImageView giftPic = historyView.findViewById(R.id.vGiftPic);

        ImageLoader.getInstance().load(mAvatar).placeholder(R.drawable.common_avatar_placeholder).into(avatar);
        userName.setText(mDisplayName);
        int length = mGift.getName().length();
        mGiftSpanString.clear();
        mGiftSpanString.append("送出了 ");
        mGiftSpanString.append(mGift.getName());
        // Two-character names get two trailing spaces. Because they fall inside the colored span,
        // the padding counts as part of the name.
        if (length == 2) {
            mGiftSpanString.append("  ");
        }
        // Color starts right after the fixed lead-in text, so the name and any padding are
        // colored.
        mGiftSpanString.setSpan(mGiftColorSpan, "送出了 ".length(), mGiftSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(mGiftSpanString);

        ImageLoader.getInstance().load(mGift.getIcon()).into(giftPic);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The card is pinned to the parent's left and bottom edges, 137dp up from the bottom.
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin = ScreenUtils.dp2Px(137.0f);
        historyView.setLayoutParams(lp);

        addView(historyView);
        // Half the screen width, computed in ints; the card starts that far left of its final
        // place.
        final float leftMargin = ScreenUtils.getScreenSize().x / 2;

        mAnimatorSet = new AnimatorSet();
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(historyView, "translationX", -leftMargin, 0);
        translationXAnimator.setDuration(700);
        translationXAnimator.setInterpolator(new SpringInterpolator());

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(historyView, "alpha", 1f, 0.5f);
        alphaAnimator.setDuration(500);
        // after(3000) adds a delay that starts with the set, so the fade waits for both the 700 ms
        // slide and the 3000 ms delay. The timeline is a slide from 0 to 700 ms, a hold, and a
        // fade to half alpha from 3000 to 3500 ms, when the end listener runs.
        mAnimatorSet.play(alphaAnimator).after(translationXAnimator).after(3000);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Order matters. The card is removed and its gift recorded before the busy flags
                // drop, and only then does showGift pull the next gift, because it refuses while
                // mGiftIsShowing is still true.
                removeView(historyView);
                addGift();
                mGiftIsShowing = false;
                mGiftInfoIsShowing = false;
                showGift();
            }
        });
        mAnimatorSet.start();
        // Set right after start(); giftListCanShowAnimation reads it.
        mGiftInfoIsShowing = true;
    }

    private void addGift() {
        mAdapter.addGiftHistory(mGift.getName());
        // The list scrolls to the newest row only when it was already at the bottom; otherwise the
        // scroll position stays where it is.
        if (mShowGiftListBottom) {
            vGiftList.smoothScrollToPosition(0);
        }
        // The insert shifts positions, so the next scroll pass must store them again.
        mNeedUpdateVisiblePos = true;
        mAdapter.notifyItemInserted(0);
        if (mShowGiftListBottom) {
            // A partial rebind with FALSE sets the row that was newest, now at position 1, back to
            // full alpha without rebuilding its text.
            mAdapter.notifyItemChanged(1, Boolean.FALSE);
        }
        // Only the receiving side reports the gift to the listener.
        if (!mBuyer) {
            giftAnimationFinished(mGift, 1);
        }
    }

    private void giftAnimationFinished(PcTypes.Gift gift, int num) {
        if (mGiftAnimationListener != null) {
            mGiftAnimationListener.animationFinished(gift, 1);
        }
    }

    public boolean isGiftInfoIsShowing() {
        return mGiftInfoIsShowing;
    }

    /**
     * Builds a demo gift from three fixed names and diamond counts. In buyer mode it is queued and
     * shown locally; otherwise it is sent as a newGift notification whose data is a PcTypes.Gift.
     */
    public void sendGift() {
        PcTypes.Gift.Builder builder = PcTypes.Gift.newBuilder();
        int random = Math.abs(new Random().nextInt()) % 3;
        switch (random) {
            case 0:
                builder.setName("超火").setDiamonds(1880000);
                break;
            case 1:
                builder.setName("小心心").setDiamonds(18000);
                break;
            case 2:
                builder.setName("告白气球").setDiamonds(52000);
                break;
        }
        if (mBuyer) {
            mGiftDeque.add(builder.build());
            showGift();
        } else {
            // 发送礼物也要发送消息
            PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.newGift, builder.build()));
        }
    }

    /**
     * After teardown, showGiftAnimation returns at once, any running playback is stopped with
     * stopAnimation(true), and this view stops receiving notifications.
     */
    public void clear() {
        if (mParser != null) {
            mParser = null;
        }
        if(vGiftAnimation != null) {
            vGiftAnimation.stopAnimation(true);
        }
        registerNotification(false);
    }

    private void registerNotification(boolean register) {
        if (register) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    /**
     * Only newGift notifications carrying a PcMsg.UpdateReceiveGift are queued. showGift runs
     * right away and only logs while another gift is showing.
     */
    @Override
    public void onNotification(PcNotification notification) {
        if (null != notification && notification.type == PcNotification.PcNotifyType.newGift) {
            if (notification.data instanceof PcMsg.UpdateReceiveGift) {
                PcMsg.UpdateReceiveGift updateReceiveGift = (PcMsg.UpdateReceiveGift) notification.data;
                if (updateReceiveGift.getGift() != null) {
                    mGiftDeque.add(updateReceiveGift.getGift());
                    Logger.i(TAG + "::newGift mGiftDequeSize = " + mGiftDeque.size() + " giftName = " + updateReceiveGift.getGift().getName());
                    showGift();
                }
            }
        }
    }

    /**
     * Entry point for a gift already in hand; null is logged and dropped.
     */
    public void addGiftAndShow(PcTypes.Gift gift) {
        if (gift != null) {
            mGiftDeque.add(gift);
            showGift();
        } else {
            Logger.i(TAG + "::gift is null!");
        }
    }

    public void setGiftAnimationListener(GiftAnimationListener giftAnimationListener) {
        this.mGiftAnimationListener = giftAnimationListener;
    }

    public boolean isBuyer() {
        return mBuyer;
    }

    /**
     * Needs mAdapter, which onFinishInflate creates. Re-setting the prefix also refreshes every
     * history row.
     */
    public void setBuyer(boolean buyer) {
        this.mBuyer = buyer;
        if (mBuyer) {
            mAdapter.setTextPrefix("你送出了 ");
        } else {
            mAdapter.setTextPrefix(mDisplayName + "送你 ");
        }
    }

    /**
     * An empty or null avatar makes showGiftHistoryAnimation return early, so this must be set
     * before gifts arrive.
     */
    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    /**
     * The info card reads this for each gift; the history prefix picks it up only at the next
     * setBuyer or inflate.
     */
    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    // 测试礼物的获取和赠送
    public void testAddGift() {
        PcTypes.Gift.Builder builder = PcTypes.Gift.newBuilder();
        int random = Math.abs(new Random().nextInt()) % 3;
        switch (random) {
            case 0:
                builder.setName("超火").setDiamonds(1880000);
                break;
            case 1:
                builder.setName("小心心").setDiamonds(18000);
                break;
            case 2:
                builder.setName("告白气球").setDiamonds(52000);
                break;
        }
        // Bypasses the queue and both animations, recording a random gift straight into the
        // history.
        mGift = builder.build();
        addGift();
    }
}
