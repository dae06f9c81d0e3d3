/*
 * Shows one chat conversation in a RecyclerView, choosing a row layout from each message's type
 * and from whether its sender is the current user, then binding time headers, avatars, send state,
 * text, images and voice messages. Voice playback goes through the shared music player. A tap
 * builds a queue held in two parallel lists plus a countdown of unfinished items, and the
 * play-state listener registered in the constructor advances that queue, marks messages played and
 * refreshes rows. Rows bind only after setToUser has been called and while a current user exists.
 * New messages arrive through addMsgList, which keeps queued positions in step with the list, and
 * clear unregisters the listener.
 */
package com.zentano.sutang.msgdetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.client.listener.OnPlayStateListener;
import com.zentano.pcmusicplayer.model.AudioData;
import com.zentano.pcmusicplayer.model.AudioInfo;
import com.zentano.pcmusicplayer.service.AudioQueue;
import com.zentano.pcmusicplayer.service.MusicService;
import com.zentano.pcphotopicker.photopreview.ImagePreviewActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ContextUtils;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.EditDataActivity;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.view.MsgPopupWindow;
import com.zentano.sutang.view.PressedCallbackTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MsgDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MsgDetailAdapter";
    /**
     * Both pixel sizes are computed once, when the adapter is built, and reused for every avatar
     * and image load.
     */
    private int mAvatarSize = ScreenUtils.dp2Px(40);
    private int mImageSize = ScreenUtils.dp2Px(120);
    private Context mContext;
    private List<MsgEntity> mMsgEntityList;
    /**
     * Pending load-more callbacks. onBindViewHolder polls at most one each time an upward scroll
     * binds position PRELOADING_SIZE, so each queued callback fires only once.
     */
    private Queue<ILoadMoreCallback> mLoadMoreQueue;

    /**
     * Adapter positions of the voice messages in the current playback queue. It runs parallel to
     * audiosToPlay and in the same order as the list handed to AudioQueue, so one index addresses
     * all three.
     */
    private ArrayList<Integer> audioPositions;
    /**
     * Message entities of the current playback queue; the entry at index audioPositions.size() -
     * audiosCount is the one playing now.
     */
    private ArrayList<MsgEntity> audiosToPlay;
    /**
     * Number of queued voice messages not yet finished, so the playing item's queue index is
     * audioPositions.size() - audiosCount. With three queued and one finished, audiosCount is 2
     * and the index is 1. Zero means nothing from this adapter is playing, and the lists must not
     * be read.
     */
    private int audiosCount = 0;
    /**
     * Adapter position that triggers a load-more when it is reached while scrolling toward the
     * top.
     */
    private static final int PRELOADING_SIZE = 2;

    /**
     * A message with this msgId is a placeholder that getItemViewType turns into a loading row,
     * whatever its msgType.
     */
    public static final int LOADING_MSG_ID = -1;
    /**
     * A tips message with this msgId shows its data as-is, skipping the #replace# substitution in
     * bindTipsHolder.
     */
    public static final int TIPS_MSG_ID = -2;
    /**
     * In milliseconds: processTime shows a time header when two neighbouring messages are further
     * apart than this.
     */
    public static final int ONE_MINUTE = 60 * 1000;
    /**
     * In seconds: setAudioMinWidthByDuration compares the rounded duration with these two limits.
     */
    public static final int TEN_SECONDS = 10;
    public static final int THIRTY_SECONDS = 30;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder;
     * ITEM_TYPE_UNKONOW falls through to the tips layout there.
     */
    public static final int ITEM_TYPE_MINE_TEXT = 0;
    public static final int ITEM_TYPE_MINE_IMAGE = 1;
    public static final int ITEM_TYPE_MINE_AUDIO = 2;
    public static final int ITEM_TYPE_OTHER_TEXT = 3;
    public static final int ITEM_TYPE_OTHER_IMAGE = 4;
    public static final int ITEM_TYPE_OTHER_AUDIO = 5;
    public static final int ITEM_TYPE_LOADING = 6;
    public static final int ITEM_TYPE_CHAT_TIPS = 7;
    public static final int ITEM_TYPE_MINE_VIDEO = 8;
    public static final int ITEM_TYPE_OTHER_VIDEO = 9;
    public static final int ITEM_TYPE_UNKONOW = -1;

    private ChatEntity mChat;
    private UserEntity mToUser;
    private UserEntity mCurrentUser;
    /**
     * mCurrentPosition and mOldPosition hold the last two bound adapter positions; comparing them
     * tells whether binding is moving up the list.
     */
    private int mCurrentPosition;
    /**
     * Adapter position of the voice row that is playing, or -1 when none is.
     */
    private int mCurrentPlaying = -1;
    private int mOldPosition;
    private OnPlayStateListener mPlayStateListener;
    /**
     * Animation of the other-party voice row that was last started, kept so that starting another
     * row first stops this one and resets it to frame 0.
     */
    private AnimationDrawable anim;
    private IMsgCallback mMsgCallback;

    /**
     * Keeps the caller's list reference, so getMsgList and addMsgList work on that same list. The
     * current user is read only once, here, and the play-state listener is registered at once, so
     * clear is needed to unregister it.
     */
    public MsgDetailAdapter(
            @NonNull ChatEntity chat,
            @NonNull List<MsgEntity> msgList,
            Context context
    ) {
        mChat = chat;
        mMsgEntityList = msgList;
        mContext = context;
        mLoadMoreQueue = new LinkedList<>();
        mCurrentUser = PcUserManager.getInstance().getCurrentUser();
        addPlayStateListener();
    }

    @Override
    public int getItemViewType(int position) {
        // Without a current user there is no sender to compare, so every row becomes unknown, is
        // built as a tips layout and is then left unbound by onBindViewHolder.
        if (mCurrentUser == null) {
            return ITEM_TYPE_UNKONOW;
        }
        MsgEntity msgEntity = mMsgEntityList.get(position);
        // The loading placeholder is checked first, because its msgType is not used.
        if (msgEntity.msgId == LOADING_MSG_ID) {
            return ITEM_TYPE_LOADING;
        }
        // Call types are checked before the switch, because they form a range of constants rather
        // than single values.
        if (isVideoType(msgEntity.msgType)) {
            if (msgEntity.fromId == mCurrentUser.userId) {
                return ITEM_TYPE_MINE_VIDEO;
            }
            return ITEM_TYPE_OTHER_VIDEO;
        }
        boolean isMine = msgEntity.fromId == mCurrentUser.userId;
        switch (msgEntity.msgType) {
            case IEntityUtils.MSG_TYPE_TEXT:
                return isMine ? ITEM_TYPE_MINE_TEXT : ITEM_TYPE_OTHER_TEXT;
            case IEntityUtils.MSG_TYPE_PICTURE:
                return isMine ? ITEM_TYPE_MINE_IMAGE : ITEM_TYPE_OTHER_IMAGE;
            // Types 12 and 14 ignore the sender. 12 becomes a tips row, and 14 always uses the
            // other-party text layout, which bindOtherTextHolder renders as HTML.
            case 12:
                return ITEM_TYPE_CHAT_TIPS;
            case IEntityUtils.MSG_TYPE_AUDIO:
                return isMine ? ITEM_TYPE_MINE_AUDIO : ITEM_TYPE_OTHER_AUDIO;
            case 14:
                return ITEM_TYPE_OTHER_TEXT;
        }
        // Any other type is unknown and gets the fallback tips layout.
        return ITEM_TYPE_UNKONOW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_MINE_TEXT:
                // Every layout is inflated through inflateView with a null parent and attachToRoot
                // false, so the view is returned unattached for RecyclerView to add.
                return new MineTextHolder(inflateView(mContext, R.layout.item_mine_text, null));
            case ITEM_TYPE_MINE_IMAGE:
                return new MineImageHolder(inflateView(mContext, R.layout.item_mine_image, null));
            case ITEM_TYPE_MINE_AUDIO:
                return new MineAudioHolder(inflateView(mContext, R.layout.item_mine_audio, null));
            case ITEM_TYPE_OTHER_TEXT:
                return new OtherTextHolder(inflateView(mContext, R.layout.item_other_text, null));
            case ITEM_TYPE_OTHER_IMAGE:
                return new OtherImageHolder(inflateView(mContext, R.layout.item_other_image, null));
            case ITEM_TYPE_OTHER_AUDIO:
                return new OtherAudioHolder(inflateView(mContext, R.layout.item_other_audio, null));
            case ITEM_TYPE_LOADING:
                return new LoadingHolder(inflateView(mContext, R.layout.item_msg_loading, null));
            case ITEM_TYPE_CHAT_TIPS:
                return new TipsHolder(inflateView(mContext, R.layout.item_msg_tips, null));
            case ITEM_TYPE_MINE_VIDEO:
                return new MineVideoHolder(inflateView(mContext, R.layout.item_mine_video, null));
            case ITEM_TYPE_OTHER_VIDEO:
                return new OtherVideoHolder(inflateView(mContext, R.layout.item_other_video, null));
            // Unknown types reuse the tips layout, so no row is ever left without a holder.
            default:
                return new TipsHolder(inflateView(mContext, R.layout.item_msg_tips, null));
        }
    }

    private View inflateView(@NonNull Context context, int resID, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(resID, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding needs both users; until setToUser is called every row stays as inflated, until
        // it is bound again.
        if (mToUser == null) {
            return;
        }
        if (mCurrentUser == null) {
            return;
        }
        // The previous bound position must be saved before the new one is recorded, because the
        // load-more check below compares the two.
        mOldPosition = mCurrentPosition;
        mCurrentPosition = holder.getAdapterPosition();
        if (holder instanceof MineTextHolder) {
            bindMineTextHolder((MineTextHolder) holder, position);
        } else if (holder instanceof MineImageHolder) {
            bindMineImageHolder((MineImageHolder) holder, position);
        } else if (holder instanceof MineAudioHolder) {
            bindMineAudioHolder((MineAudioHolder) holder, position);
        } else if (holder instanceof OtherTextHolder) {
            bindOtherTextHolder((OtherTextHolder) holder, position);
        } else if (holder instanceof OtherImageHolder) {
            bindOtherImageHolder((OtherImageHolder) holder, position);
        } else if (holder instanceof OtherAudioHolder) {
            bindOtherAudioHolder((OtherAudioHolder) holder, position);
        } else if (holder instanceof LoadingHolder) {
            // do nothing
        } else if (holder instanceof TipsHolder) {
            bindTipsHolder((TipsHolder) holder, position);
        } else if (holder instanceof MineVideoHolder) {
            bindMineVideoHolder((MineVideoHolder) holder, position);
        } else if (holder instanceof OtherVideoHolder) {
            bindOtherVideoHolder((OtherVideoHolder) holder, position);
        }

        // Recycled holders keep their old padding, so both branches set it; only the last row gets
        // 12dp of bottom space.
        if (position == mMsgEntityList.size() - 1) {
            holder.itemView.setPadding(0, 0, 0, ScreenUtils.dp2Px(12));
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        // Fires only when binding moves upward and lands exactly on PRELOADING_SIZE. Going from 3
        // to 2 triggers it; going from 1 to 2 does not. The callback receives the message at
        // position 2.
        if (mOldPosition > mCurrentPosition && mCurrentPosition == PRELOADING_SIZE) {
            ILoadMoreCallback loadMoreCallback = mLoadMoreQueue.poll();
            if (loadMoreCallback != null) {
                loadMoreCallback.loadMore(mMsgEntityList.get(mCurrentPosition));
            }
        }
    }

    /**
     * A partial bind: with a payload, only the voice animation and the unread tip are refreshed,
     * leaving text, images and listeners untouched. An empty payload list falls through to the
     * full bind. stopCurrentPlayAudio sends such a payload.
     */
    @Override
    public synchronized void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Logger.i(TAG + "::onBindViewHolder payload pos = " + position);
            if (holder instanceof MineAudioHolder) {
                MineAudioHolder mineAudioHolder = (MineAudioHolder) holder;
                // The row counts as playing only while audiosCount > 0 and its msgId matches the
                // current queue entry; the count check also keeps the queue lists from being read
                // once they are null.
                if (audiosCount > 0 && mMsgEntityList.get(position).msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
                    AnimationDrawable anim = (AnimationDrawable) mineAudioHolder.vAudioIcon.getBackground();
                    if (anim != null) {
                        anim.start();
                    }
                } else {
                    AnimationDrawable anim = (AnimationDrawable) mineAudioHolder.vAudioIcon.getBackground();
                    if (anim != null) {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }
            } else if (holder instanceof OtherAudioHolder) {
                OtherAudioHolder otherAudioHolder = (OtherAudioHolder) holder;
                MsgEntity msgEntity = mMsgEntityList.get(position);
                if (!msgEntity.isPlayed) {
                    otherAudioHolder.vAudioTip.setVisibility(View.VISIBLE);
                } else {
                    otherAudioHolder.vAudioTip.setVisibility(View.GONE);
                }
                // Other-party rows share the anim field, so the previously started animation is
                // stopped before this row's one starts.
                if (audiosCount > 0 && msgEntity.msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
                    if (anim != null) {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                    anim = (AnimationDrawable) otherAudioHolder.vAudioIcon.getBackground();
                    if (anim != null && !anim.isRunning()) {
                        anim.start();
                    }
                } else {
                    AnimationDrawable anim = (AnimationDrawable) otherAudioHolder.vAudioIcon.getBackground();
                    if (anim != null) {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }
            }
        }
    }

    /**
     * Of the player callbacks, only onStarted and onCompleted act; both work out the current queue
     * entry from audiosCount.
     */
    private void addPlayStateListener() {
        mPlayStateListener = new OnPlayStateListener() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onStarted() {
                // Playback that started without a queue built by this adapter has nothing to mark.
                if (audioPositions == null || audioPositions.isEmpty()) {
                    Logger.w(TAG + "::audioPositions is null,can't start audio");
                    return;
                }
                // Queue index of the item that just started. The bounds check rejects a zero or
                // too large audiosCount before any list lookup.
                int startIndex = audioPositions.size() - audiosCount;
                if (startIndex < 0 || startIndex >= audioPositions.size()) {
                    Logger.w(TAG + "::audioPositions.index is out of bounds");
                    return;
                }

                int startAudioPosition = audioPositions.get(startIndex);
                // Both the list entry and the queue entry are marked played, and the callback is
                // told through setMsgRead.
                MsgEntity msg = mMsgEntityList.get(startAudioPosition);
                msg.isPlayed = true;
                MsgEntity detailMsg = null;
                if (audiosCount > 0) {
                    detailMsg = audiosToPlay.get(startIndex);
                }
                if (detailMsg != null) {
                    detailMsg.isPlayed = true;
                    if (mChat != null && mMsgCallback != null) {
                        mMsgCallback.setMsgRead(detailMsg);
                    }
                }
                // A full rebind, with no payload, hides the unread tip and starts this row's
                // animation.
                notifyItemChanged(startAudioPosition);
            }

            @Override
            public void onPaused(boolean isPlaying) {

            }

            @Override
            public void onCompleted() {
                if (audioPositions == null) {
                    return;
                }
                if (audioPositions.isEmpty()) {
                    return;
                }
                // Same index calculation as onStarted, done before audiosCount changes.
                int startIndex = audioPositions.size() - audiosCount;
                if (startIndex < 0 || startIndex >= audioPositions.size()) {
                    Logger.w(TAG + "::audioPositions.index is out of bounds");
                    return;
                }

                // Adapter position of the finished message, read before the decrement below moves
                // the index on to the next item.
                int prePlayingIndex = audioPositions.get(audioPositions.size() - audiosCount);
                Logger.i(TAG + "::onCompleted prePosition = " + prePlayingIndex);
                audiosCount--;
                // After the last item nothing is playing. Otherwise the next queue index is played
                // by index, which works because setAudioList and insertAudioToPlayList fill
                // AudioQueue in queue order. For a queue at positions [5, 7] with audiosCount 2:
                // after 5 finishes audiosCount is 1, the next index is 1 and mCurrentPlaying
                // becomes 7.
                if (audiosCount <= 0) {
                    mCurrentPlaying = -1;
                } else {
                    int nextAudioPosIndex = audioPositions.size() - audiosCount;
                    if (nextAudioPosIndex < 0 || nextAudioPosIndex >= audioPositions.size()) {
                        Logger.w(TAG + "::nextAudioPosIndex is out of bounds");
                        return;
                    }
                    mCurrentPlaying = audioPositions.get(nextAudioPosIndex);
                    Bundle bundle = new Bundle();
                    bundle.putInt(MusicService.ARG_PLAY_INDEX, nextAudioPosIndex);
                    MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_PLAY, bundle);
                }
                // Rebinds the finished row so its animation stops, since it no longer matches the
                // current entry; the next row is refreshed by onStarted.
                notifyItemChanged(prePlayingIndex);
            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onPosition(long newPosition) {

            }

            @Override
            public void onDuration(long duration) {

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onFft(byte[] fft) {

            }
        };
        // Registered with true here; clear makes the same call with false.
        MusicManager.getInstance().registerOnPlayStateListener(mPlayStateListener, true);
    }

    /**
     * Listeners capture the bind-time position, so copy and resend act on the message that was at
     * that position when the row was bound.
     */
    private void bindMineTextHolder(MineTextHolder mineTextHolder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, mineTextHolder.vTime);
        setAvatarUi(mineTextHolder.vAvatar, mCurrentUser);
        mineTextHolder.vDetail.setText(msgEntity.data);

        // Every state sets both the retry view and the loading view, because recycled holders keep
        // the last state's visibility. The invalid state shows an empty retry view, and reSendMsg
        // ignores taps on it.
        switch (msgEntity.state) {
            case IEntityUtils.MSG_STATE_SENDING: {
                mineTextHolder.vRetry.setVisibility(View.GONE);
                mineTextHolder.vLoading.start();
                mineTextHolder.vLoading.setVisibility(View.VISIBLE);
            }
            break;

            case IEntityUtils.MSG_STATE_OK: {
                mineTextHolder.vRetry.setVisibility(View.GONE);
                mineTextHolder.vLoading.setVisibility(View.GONE);
                mineTextHolder.vLoading.stop();
            }
            break;

            case IEntityUtils.MSG_STATE_LOCAL: {
                mineTextHolder.vRetry.setText(R.string.resend);
                mineTextHolder.vRetry.setVisibility(View.VISIBLE);
                mineTextHolder.vLoading.setVisibility(View.GONE);
                mineTextHolder.vLoading.stop();
            }
            break;

            case IEntityUtils.MSG_STATE_INVALID: {
                mineTextHolder.vRetry.setText("");
                mineTextHolder.vRetry.setVisibility(View.VISIBLE);
                mineTextHolder.vLoading.setVisibility(View.GONE);
                mineTextHolder.vLoading.stop();
            }
            break;

            default:
                break;
        }

        // LinkMovementMethod makes links in the text tappable. The touch listener returns false so
        // that link handling and the long click still get the events; it only restores the alpha
        // that a long press dims to 0.7.
        mineTextHolder.vDetail.setMovementMethod(LinkMovementMethod.getInstance());
        mineTextHolder.vDetail.setAlpha(1.0f);
        mineTextHolder.vArraw.setAlpha(1.0f);
        mineTextHolder.vDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mineTextHolder.vDetail.setAlpha(1.0f);
                    mineTextHolder.vArraw.setAlpha(1.0f);
                }
                return false;
            }
        });
        mineTextHolder.vDetail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mineTextHolder.vDetail.setAlpha(0.7f);
                mineTextHolder.vArraw.setAlpha(0.7f);
                showCopyPopupWindow(v, position);
                return true;
            }
        });
        mineTextHolder.vRetry.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                reSendMsg(msgEntity, position, mCurrentUser);
            }
        });
    }

    /**
     * Loads any user's avatar, but only sellers get a click listener, which opens their page
     * through the callback.
     */
    private void setAvatarUi(@NonNull ShapedImageView vAvatar, final UserEntity user) {
        if (user != null) {
            loadAvatar(user.avatar, vAvatar);
            if (user.isSeller()) {
                vAvatar.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (mMsgCallback != null) {
                            mMsgCallback.openPersonal(user);
                        }
                    }
                });
            }
        }
    }

    /**
     * The copy item consumes every touch: DOWN dims it, and UP copies the data of the message at
     * position to the clipboard, shows a toast and dismisses the popup.
     */
    private void showCopyPopupWindow(View v, final int position) {
        final MsgPopupWindow popupWindow = new MsgPopupWindow(mContext, ScreenUtils.dp2Px(64), ScreenUtils.dp2Px(68));
        popupWindow.getView().findViewById(R.id.vCopy).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        popupWindow.getView().findViewById(R.id.vCopy).setAlpha(0.4f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // copy to clipboard
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("tag", mMsgEntityList.get(position).data);
                        clipboard.setPrimaryClip(clip);
                        ToastUtils.toastSuccess("已复制");
                        popupWindow.dismiss();
                        break;
                }
                return true;
            }
        });
        popupWindow.showPopupWindow(v);
    }

    /**
     * Invalid messages are never resent. Otherwise the state is set to 10001 and the row rebound
     * before the callback is asked to resend, so the row changes before the request is handed
     * over.
     */
    private void reSendMsg(MsgEntity msgEntity, int position, UserEntity userEntity) {
        if (msgEntity.state == IEntityUtils.MSG_STATE_INVALID) {
            Logger.i(TAG + " reSendMsg return because state is invalid. " + msgEntity.data);
            return;
        }
        msgEntity.state = 10001;
        notifyItemChanged(position);
        if (mMsgCallback != null) {
            mMsgCallback.resendMsg(msgEntity);
        }
    }

    /**
     * 图片
     */
    private void bindMineImageHolder(MineImageHolder holder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, holder.vTime);

        setAvatarUi(holder.vAvatar, mCurrentUser);
        // Source order: the remote data when present, else the local file through a media Uri,
        // else the empty data, which leaves only the placeholder.
        if (TextUtils.isEmpty(msgEntity.data)) {
            if (TextUtils.isEmpty(msgEntity.localMedia)) {
                ImageLoader.getInstance()
                        .load(msgEntity.data)
                        .resize(mImageSize, mImageSize)
                        .placeholder(R.drawable.placeholder_pic_normal_2)
                        .into(holder.vImage);
            } else {
                File file = new File(msgEntity.localMedia);
                ImageLoader.getInstance()
                        .load(FileUtils.getMediaUriFromPath(mContext, file.getAbsolutePath()))
                        .resize(mImageSize, mImageSize)
                        .placeholder(R.drawable.placeholder_pic_normal_2)
                        .into(holder.vImage);
            }
        } else {
            ImageLoader.getInstance()
                    .load(msgEntity.data)
                    .resize(mImageSize, mImageSize)
                    .placeholder(R.drawable.placeholder_pic_normal_2)
                    .into(holder.vImage);
        }
        // Preview follows the same order as the loading above; when both sources are empty, an
        // error toast is shown instead.
        holder.vImage.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (TextUtils.isEmpty(msgEntity.data)) {
                    if (TextUtils.isEmpty(msgEntity.localMedia)) {
                        ToastUtils.toastError(R.string.tips_image_preview_error);
                    } else {
                        File file = new File(msgEntity.localMedia);
                        ImagePreviewActivity.startActivity(
                                ContextUtils.getActivityFromView(v),
                                v,
                                FileUtils.getMediaUriFromPath(mContext, file.getAbsolutePath()),
                                null,
                                false,
                                -1
                        );
                    }
                } else {
                    ImagePreviewActivity.startActivity(
                            ContextUtils.getActivityFromView(v),
                            v, Uri.parse(msgEntity.data),
                            null,
                            false,
                            -1
                    );
                }
            }
        });

        // Send-state handling is the same as for text rows, through the shared helper.
        updateMineMsgStateUi(holder.vRetry, holder.vLoading, msgEntity);

        holder.vRetry.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                reSendMsg(msgEntity, position, mCurrentUser);
            }
        });
    }

    /**
     * 语音逻辑
     */
    private void bindMineAudioHolder(MineAudioHolder mineAudioHolder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, mineAudioHolder.vTime);
        setAvatarUi(mineAudioHolder.vAvatar, mCurrentUser);

        // The animation runs only when this message is the current queue entry; otherwise it is
        // reset to frame 0 and stopped, since recycled rows may still be animating.
        if (audiosCount > 0 && msgEntity.msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
            AnimationDrawable anim = (AnimationDrawable) mineAudioHolder.vAudioIcon.getBackground();
            if (anim != null) {
                anim.start();
            }
        } else {
            AnimationDrawable anim = (AnimationDrawable) mineAudioHolder.vAudioIcon.getBackground();
            if (anim != null) {
                anim.selectDrawable(0);
                anim.stop();
            }
        }

        // Width and label come from the duration; the pressed-state dimming is attached after.
        setAudioMinWidthByDuration(mineAudioHolder.vAudio, msgEntity.duration);

        updateAudioUiByPressedState(mineAudioHolder.vAudioIcon, mineAudioHolder.vAudio);

        mineAudioHolder.vAudio.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Logger.i(TAG + "::click audio");
                // Tapping the voice message that is playing stops it, empties the queue and stops
                // its row's animation.
                if (audiosCount > 0 && msgEntity.msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
                    MusicManager.getInstance().stop();
                    stopCurrentPlayAudio();
                } else {
                    int oldAudioIndex = -1;
                    // The old playing position is remembered so that its row can be refreshed once
                    // the new queue exists and it no longer matches.
                    if (mCurrentPlaying != -1) {
                        oldAudioIndex = mCurrentPlaying;
                        mCurrentPlaying = mineAudioHolder.getAdapterPosition();
                    }
                    mCurrentPlaying = mineAudioHolder.getAdapterPosition();
                    // Fresh lists replace the old queue. A message of your own is queued alone,
                    // with no chaining of later messages.
                    initAudioListVars();
                    List<AudioInfo> audioInfoList = new ArrayList<>();
                    AudioInfo audioInfo = new AudioInfo();
                    audioInfo.songUrl = msgEntity.data;
                    audioInfoList.add(audioInfo);
                    audioPositions.add(mineAudioHolder.getAdapterPosition());
                    audiosToPlay.add(msgEntity);
                    if (oldAudioIndex != -1) {
                        notifyItemChanged(oldAudioIndex);
                    }
                    // With one entry, audiosCount is 1 and the current queue index is 0, matching
                    // the play index sent below.
                    audiosCount = audioPositions.size();
                    // The player list must be set before the play action, which starts index 0 of
                    // it.
                    setAudioList(audioInfoList);
                    Bundle bundle = new Bundle();
                    bundle.putInt(MusicService.ARG_PLAY_INDEX, 0);
                    MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_PLAY, bundle);
                }
            }
        });

        updateMineMsgStateUi(mineAudioHolder.vRetry, mineAudioHolder.vLoading, msgEntity);

        mineAudioHolder.vRetry.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the holder's current adapter position, not the position captured at bind
                // time.
                reSendMsg(msgEntity, mineAudioHolder.getAdapterPosition(), mCurrentUser);
            }
        });
    }

    private void bindMineVideoHolder(MineVideoHolder holder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, holder.vTime);
        setAvatarUi(holder.vAvatar, mCurrentUser);
        setTextByVideoType(holder.vDetail, mCurrentUser, msgEntity);
    }

    /**
     * Both call types show the message data as the detail text.
     */
    private void setTextByVideoType(TextView vDetail, @NonNull UserEntity user, @NonNull MsgEntity msgEntity) {
        if (msgEntity.msgType == IEntityUtils.MSG_TYPE_RTC_CLOSE) {
            vDetail.setText(msgEntity.data);
        } else {
            vDetail.setText(msgEntity.data);
        }
    }

    /**
     * Only the lists are replaced; callers set audiosCount after filling them.
     */
    private void initAudioListVars() {
        audioPositions = new ArrayList<>();
        audiosToPlay = new ArrayList<>();
    }

    private void setAudioMinWidthByDuration(PressedCallbackTextView pcTextView, long duration) {
        // Rounds milliseconds to the nearest second: 10499 gives 10 and a 100dp minimum width,
        // 10500 gives 11 and 140dp, and 31000 gives 31 and 204dp. The label reads like 11".
        long seconds = (duration + 500) / 1000;
        if (seconds <= TEN_SECONDS) {
            pcTextView.setMinWidth(ScreenUtils.dp2Px(100));
        } else if (seconds <= THIRTY_SECONDS) {
            pcTextView.setMinWidth(ScreenUtils.dp2Px(140));
        } else {
            pcTextView.setMinWidth(ScreenUtils.dp2Px(204));
        }
        pcTextView.setText(seconds + "\"");
    }

    /**
     * Alpha is reset to full on every bind, because a recycled view may still be dimmed. The
     * touch-state callback then dims icon and bubble to 0.7 while pressed.
     */
    private void updateAudioUiByPressedState(final ImageView vAudioIcon, final PressedCallbackTextView pcTextView) {
        vAudioIcon.setAlpha(1f);
        pcTextView.setAlpha(1f);
        pcTextView.setTouchState(new PressedCallbackTextView.ITouchState() {
            @Override
            public void pressed() {
                vAudioIcon.setAlpha(0.7f);
                pcTextView.setAlpha(0.7f);
            }

            @Override
            public void normal() {
                vAudioIcon.setAlpha(1f);
                pcTextView.setAlpha(1f);
            }
        });
    }

    /**
     * Same state-to-view mapping as the switch in bindMineTextHolder, for image and voice rows.
     */
    private void updateMineMsgStateUi(TextView vRetry, LoadingView vLoading, MsgEntity msgEntity) {
        switch (msgEntity.state) {
            case IEntityUtils.MSG_STATE_SENDING: {
                vRetry.setVisibility(View.GONE);
                vLoading.start();
                vLoading.setVisibility(View.VISIBLE);
            }
            break;

            case IEntityUtils.MSG_STATE_OK: {
                vRetry.setVisibility(View.GONE);
                vLoading.setVisibility(View.GONE);
                vLoading.stop();
            }
            break;

            case IEntityUtils.MSG_STATE_LOCAL: {
                vRetry.setText(R.string.resend);
                vRetry.setVisibility(View.VISIBLE);
                vLoading.setVisibility(View.GONE);
                vLoading.stop();
            }
            break;

            case IEntityUtils.MSG_STATE_INVALID: {
                vRetry.setText("");
                vRetry.setVisibility(View.VISIBLE);
                vLoading.setVisibility(View.GONE);
                vLoading.stop();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Empty or null lists are ignored. The list goes to AudioQueue with 0 as its first argument,
     * and playback is started separately by index.
     */
    private void setAudioList(List<AudioInfo> audioInfoList) {
        if (audioInfoList == null || audioInfoList.size() <= 0) {
            return;
        }
        AudioData audioData = new AudioData();
        audioData.audioInfos = audioInfoList;
        AudioQueue.getInstance().setAudioList(0, audioData);
    }

    /**
     * user & time relation
     * @param msgEntity 当前消息
     * @param position 当前位置
     * @param vTime 显示时间view
     */
    private void processTime(MsgEntity msgEntity, int position, TextView vTime) {
        // The first row always shows its time. Later rows show it only when not invalid and more
        // than ONE_MINUTE after the previous message. For example, createdAt values 60000 ms and
        // 150000 ms apart differ by 90000 ms, so the time is shown.
        if (position == 0) {
            vTime.setVisibility(View.VISIBLE);
        } else {
            MsgEntity prevEntity = mMsgEntityList.get(position - 1);
            // 当前消息跟上一条消息间隔大于1分钟要显示时间，且当前消息状态不为不可用。
            if (msgEntity.state != IEntityUtils.MSG_STATE_INVALID && msgEntity.createdAt - prevEntity.createdAt > ONE_MINUTE) {
                vTime.setVisibility(View.VISIBLE);
            } else {
                vTime.setVisibility(View.GONE);
            }
        }
        String txtTime;
        int flags;
        // createdAt is in milliseconds. A time from today shows only the 24-hour clock time. If
        // adding one day lands on today, the clock time gets the yesterday prefix. Anything older
        // shows date and time.
        if (DateUtils.isToday(msgEntity.createdAt)) {
            flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
            txtTime = "";
        } else if (DateUtils.isToday(msgEntity.createdAt + DateUtils.DAY_IN_MILLIS)) {
            flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
            txtTime = "昨天 ";
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
            txtTime = "";
        }

        txtTime += DateUtils.formatDateTime(mContext, msgEntity.createdAt, flags);
        vTime.setText(txtTime);
        vTime.setBackground(null);
    }

    private void bindOtherTextHolder(OtherTextHolder otherTextHolder, final int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, otherTextHolder.vTime);
        // The peer's avatar is styled and loaded only once mToUser is known.
        if (mToUser != null) {
            processOfficialChat(mToUser, otherTextHolder.vAvatar);
            setAvatarUi(otherTextHolder.vAvatar, mToUser);
        }

        otherTextHolder.vDetail.setMovementMethod(LinkMovementMethod.getInstance());
        otherTextHolder.vDetail.setAlpha(1.0f);
        otherTextHolder.vArraw.setAlpha(1.0f);
        otherTextHolder.vDetail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                otherTextHolder.vDetail.setAlpha(0.7f);
                otherTextHolder.vArraw.setAlpha(0.7f);
                showCopyPopupWindow(v, position);
                return true;
            }
        });
        // Type 14 is rendered as HTML, and tapping it opens EditDataActivity, but only when the
        // current user is a seller.
        if (msgEntity.msgType == 14) {
            otherTextHolder.vDetail.setText(Html.fromHtml(msgEntity.data));
        } else {
            otherTextHolder.vDetail.setText(msgEntity.data);
        }
        otherTextHolder.vDetail.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity != null && userEntity.isSeller() && msgEntity.msgType == 14) {
                    EditDataActivity.start(mContext);
                }
            }
        });
    }

    /**
     * The official chat account gets shape mode 1, no stroke and a disabled avatar. Other users
     * get shape mode 2, the stroke colour and a re-enabled avatar, since holders are recycled
     * between both.
     */
    private void processOfficialChat(UserEntity toUser, ShapedImageView vAvatar) {
        if (toUser != null) {
            if (toUser.userId == Constants.OFFICIAL_CHAT_USER_ID) {
                vAvatar.setShapeMode(1);
                vAvatar.setStrokeColor(Color.TRANSPARENT);
                vAvatar.setEnabled(false);
            } else {
                vAvatar.setEnabled(true);
                vAvatar.setShapeMode(2);
                vAvatar.setStrokeColor(mContext.getResources().getColor(R.color.avatar_stroke_color));
            }
        }
    }

    /**
     * Other-party images load only from the data field; there is no local-file fallback as for
     * your own images.
     */
    private void bindOtherImageHolder(OtherImageHolder otherImageHolder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, otherImageHolder.vTime);
        if (mToUser != null) {
            processOfficialChat(mToUser, otherImageHolder.vAvatar);
            setAvatarUi(otherImageHolder.vAvatar, mToUser);
        }
        ImageLoader.getInstance()
                .load(msgEntity.data)
                .resize(mImageSize, mImageSize)
                .placeholder(R.drawable.placeholder_pic_normal_2)
                .into(otherImageHolder.vImage);

        otherImageHolder.vImage.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (TextUtils.isEmpty(msgEntity.data)) {
                    ToastUtils.toastError(R.string.tips_image_preview_error);
                } else {
                    ImagePreviewActivity.startActivity(
                            ContextUtils.getActivityFromView(v),
                            v,
                            Uri.parse(msgEntity.data),
                            null,
                            false,
                            -1
                    );
                }
            }
        });
    }

    private void loadAvatar(String url, ImageView imageView) {
        ImageLoader.getInstance()
                .load(url)
                .placeholder(R.drawable.common_avatar_visitor)
                .resize(mAvatarSize, mAvatarSize)
                .into(imageView);
    }

    /**
     * 语音
     */
    private void bindOtherAudioHolder(OtherAudioHolder otherAudioHolder, final int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, otherAudioHolder.vTime);
        if (mToUser != null) {
            processOfficialChat(mToUser, otherAudioHolder.vAvatar);
            setAvatarUi(otherAudioHolder.vAvatar, mToUser);
        }
        // The unread tip stays visible until the message is marked played in onStarted.
        if (!msgEntity.isPlayed) {
            otherAudioHolder.vAudioTip.setVisibility(View.VISIBLE);
        } else {
            otherAudioHolder.vAudioTip.setVisibility(View.GONE);
        }
        // Same shared-animation handling as in the payload path of onBindViewHolder.
        if (audiosCount > 0 && msgEntity.msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
            if (anim != null) {
                anim.selectDrawable(0);
                anim.stop();
            }
            anim = (AnimationDrawable) otherAudioHolder.vAudioIcon.getBackground();
            if (anim != null && !anim.isRunning()) {
                anim.start();
            }
        } else {
            AnimationDrawable anim = (AnimationDrawable) otherAudioHolder.vAudioIcon.getBackground();
            anim.selectDrawable(0);
            anim.stop();
        }

        setAudioMinWidthByDuration(otherAudioHolder.vAudio, msgEntity.duration);
        updateAudioUiByPressedState(otherAudioHolder.vAudioIcon, otherAudioHolder.vAudio);

        otherAudioHolder.vAudio.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Tapping the playing message stops playback and drops the whole queue, including
                // any messages chained after it, and stops its row's animation.
                if (audiosCount > 0 && msgEntity.msgId == audiosToPlay.get(audioPositions.size() - audiosCount).msgId) {
                    MusicManager.getInstance().stop();
                    stopCurrentPlayAudio();
                } else {
                    // Builds a new queue that starts at this message.
                    int oldAudioIndex = -1;
                    if (mCurrentPlaying != -1) {
                        oldAudioIndex = mCurrentPlaying;
                        mCurrentPlaying = position;
                    }
                    mCurrentPlaying = position;
                    initAudioListVars();
                    List<AudioInfo> audioInfoList = new ArrayList<>();
                    AudioInfo audioInfo = new AudioInfo();
                    audioInfo.songUrl = msgEntity.data;
                    audioInfoList.add(audioInfo);
                    audioPositions.add(position);
                    audiosToPlay.add(msgEntity);
                    // Chains only when the tapped message is unplayed. It then scans every later
                    // position to the end of the list, adding unplayed voice messages from the
                    // other party and skipping the rest. For rows [5 tapped, 6 text, 7 unplayed
                    // other voice, 8 own voice] the queue becomes positions [5, 7] with
                    // audiosCount 2. A tap on an already played message queues it alone.
                    int nextAudioPosition = position + 1;
                    while (!msgEntity.isPlayed && nextAudioPosition < mMsgEntityList.size()) {
                        MsgEntity nextAudioMsg = mMsgEntityList.get(nextAudioPosition);
                        if (nextAudioMsg.msgType == IEntityUtils.MSG_TYPE_AUDIO && !nextAudioMsg.isPlayed && nextAudioMsg.fromId != mCurrentUser.userId) {
                            AudioInfo nextAudioInfo = new AudioInfo();
                            nextAudioInfo.songUrl = nextAudioMsg.data;
                            audioInfoList.add(nextAudioInfo);
                            audioPositions.add(nextAudioPosition);
                            audiosToPlay.add(nextAudioMsg);
                            nextAudioPosition += 1;
                        } else {
                            nextAudioPosition += 1;
                        }
                    }
                    // The count is set before the old row is refreshed, so that row's bind already
                    // sees the new queue.
                    audiosCount = audioPositions.size();
                    if (oldAudioIndex != -1) {
                        notifyItemChanged(oldAudioIndex);
                    }
                    setAudioList(audioInfoList);
                    Bundle bundle = new Bundle();
                    bundle.putInt(MusicService.ARG_PLAY_INDEX, 0);
                    MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_PLAY, bundle);
                }
            }
        });
    }

    /**
     * The call text is shown as the detail and, unlike your own call rows, links in it are
     * tappable.
     */
    private void bindOtherVideoHolder(OtherVideoHolder holder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, holder.vTime);
        if (mToUser != null) {
            processOfficialChat(mToUser, holder.vAvatar);
            setAvatarUi(holder.vAvatar, mToUser);
        }
        holder.vDetail.setMovementMethod(LinkMovementMethod.getInstance());
        setTextByVideoType(holder.vDetail, mToUser, msgEntity);
    }

    /**
     * Tips rows show a time header like every other row.
     */
    private void bindTipsHolder(TipsHolder tipsHolder, int position) {
        final MsgEntity msgEntity = mMsgEntityList.get(position);
        processTime(msgEntity, position, tipsHolder.vTime);
        if (msgEntity != null) {
            if (msgEntity.msgId == TIPS_MSG_ID) {
                tipsHolder.vTips.setText(msgEntity.data);
            } else {
                String strTips = msgEntity.data;
                if (mToUser != null) {
                    // Other tips have their #replace# token swapped for the peer's display name
                    // when the peer is known; the plain data is shown otherwise.
                    strTips = msgEntity.data.replace("#replace#", mToUser.getDisplayName());
                }
                tipsHolder.vTips.setText(strTips);
            }
        }
    }

    /**
     * Does nothing when nothing is queued. Otherwise it nulls both lists, so later code must check
     * audiosCount before reading them.
     */
    private void clearAudioList() {
        if (audiosCount > 0) {
            mCurrentPlaying = -1;
            audiosCount = 0;
            audiosToPlay = null;
            audioPositions = null;
        }
    }

    @Override
    public int getItemCount() {
        if (mMsgEntityList == null) {
            return 0;
        }
        return mMsgEntityList.size();
    }

    /**
     * Wraps a single message so both paths share the list version.
     */
    public void addMsgList(boolean isAddEnd, @NonNull MsgEntity msgEntity) {
        List<MsgEntity> list = new ArrayList<>();
        list.add(msgEntity);
        addMsgList(isAddEnd, list);
    }

    /**
     * Null or empty input changes nothing.
     */
    public void addMsgList(boolean isAddEnd, List<MsgEntity> msgEntityList) {
        if (msgEntityList == null || msgEntityList.size() == 0) {
            return;
        }
        if (isAddEnd) {
            int size = mMsgEntityList.size();
            // Must run before addAll, because it uses getItemCount() as the old size to find new
            // positions. With 20 messages and a batch [text, unplayed other voice], the voice
            // message is queued at position 21.
            insertAudioToPlayList(msgEntityList);
            mMsgEntityList.addAll(msgEntityList);
            notifyItemRangeInserted(size, msgEntityList.size());
        } else {
            // Prepending shifts every position, so the whole list is refreshed, and the queued
            // voice rows' positions move down with it.
            mMsgEntityList.addAll(0, msgEntityList);
            // Prepending moves every position down, so queued positions and mCurrentPlaying are
            // shifted by the batch size, and the whole list is refreshed instead of a range.
            if (audiosCount > 0 && audioPositions != null) {
                for (int i = 0; i < audioPositions.size(); i++) {
                    audioPositions.set(i, audioPositions.get(i) + msgEntityList.size());
                }
                mCurrentPlaying += msgEntityList.size();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only extends a queue that is still playing. Unplayed voice messages from the other party in
     * the appended batch are added to both lists and inserted into AudioQueue at the old queue
     * end, so the player reaches them after the current items.
     */
    private void insertAudioToPlayList(@NonNull List<MsgEntity> msgEntityList) {
        if (audiosCount <= 0 || audioPositions == null || audiosToPlay == null) {
            return;
        }
        ArrayList<AudioInfo> audioInfoList = new ArrayList<>();
        int insertIndex = audioPositions.size();
        for (int i = 0; i < msgEntityList.size(); ++i) {
            MsgEntity msgEntity = msgEntityList.get(i);
            if (msgEntity.msgType == IEntityUtils.MSG_TYPE_AUDIO && !msgEntity.isPlayed && msgEntity.fromId != mCurrentUser.userId) {
                AudioInfo audioInfo = new AudioInfo();
                audioInfo.songUrl = msgEntity.data;
                audioInfoList.add(audioInfo);
                audioPositions.add(getItemCount() + i);
                audiosToPlay.add(msgEntity);
            }
        }
        // The countdown grows by the number added, so the current queue index, size minus count,
        // stays on the same item.
        audiosCount += audioInfoList.size();
        AudioQueue.getInstance().insertAudioUrl(insertIndex, audioInfoList);
    }

    /**
     * The playing position is read before clearAudioList nulls the lists. The payload notify then
     * takes the partial bind, where audiosCount 0 resets and stops that row's animation.
     */
    public void stopCurrentPlayAudio() {
        if (audiosCount > 0 && audioPositions != null) {
            int index = audioPositions.size() - audiosCount;
            int position = audioPositions.get(index);
            clearAudioList();
            notifyItemChanged(position, "payload");
        }
    }

    /**
     * Empties the shared message list, the load-more queue and the queued entities, and
     * unregisters the play-state listener by passing false.
     */
    public void clear() {
        if (mMsgEntityList != null) {
            mMsgEntityList.clear();
        }
        if (mLoadMoreQueue != null) {
            mLoadMoreQueue.clear();
        }
        if (audiosToPlay != null) {
            audiosToPlay.clear();
        }
        if (mPlayStateListener != null) {
            MusicManager.getInstance().registerOnPlayStateListener(mPlayStateListener, false);
        }
    }

    /**
     * Returns the same list the adapter shows and edits.
     */
    public List<MsgEntity> getMsgList() {
        return mMsgEntityList;
    }

    public void setMsgCallback(IMsgCallback msgCallback) {
        mMsgCallback = msgCallback;
    }

    /**
     * Must be called before rows can bind, since onBindViewHolder returns early while it is null.
     */
    public void setToUser(UserEntity toUser) {
        mToUser = toUser;
    }

    /**
     * The loading text view is stretched to the full screen width and 60dp height when the holder
     * is made.
     */
    class LoadingHolder extends RecyclerView.ViewHolder {
        TextView vLoading;

        public LoadingHolder(@NonNull View itemView) {
            super(itemView);
            vLoading = (TextView) itemView.findViewById(R.id.vLoading);
            ViewGroup.LayoutParams layoutParams = vLoading.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenSize().x;
            layoutParams.height = ScreenUtils.dp2Px(60);
            vLoading.setLayoutParams(layoutParams);
        }
    }

    public class MineTextHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public ImageView vArraw;
        public TextView vDetail;
        /**
         * Started while the message is sending and stopped in every other state, through the bind
         * methods.
         */
        public LoadingView vLoading;
        public TextView vRetry;

        public MineTextHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vArraw = (ImageView) itemView.findViewById(R.id.vArraw);
            vDetail = (TextView) itemView.findViewById(R.id.vDetail);
            vLoading = (LoadingView) itemView.findViewById(R.id.vLoading);
            vRetry = (TextView) itemView.findViewById(R.id.vRetry);
        }
    }

    public class MineImageHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public ShapedImageView vImage;
        public LoadingView vLoading;
        public TextView vRetry;

        public MineImageHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vImage = (ShapedImageView) itemView.findViewById(R.id.vImage);
            vLoading = (LoadingView) itemView.findViewById(R.id.vLoading);
            vRetry = (TextView) itemView.findViewById(R.id.vRetry);
        }
    }

    public class MineAudioHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public PressedCallbackTextView vAudio;
        public ImageView vAudioIcon;
        public LoadingView vLoading;
        public TextView vRetry;

        public MineAudioHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vAudio = (PressedCallbackTextView) itemView.findViewById(R.id.vAudio);
            vAudioIcon = (ImageView) itemView.findViewById(R.id.vAudioIcon);
            vLoading = (LoadingView) itemView.findViewById(R.id.vLoading);
            vRetry = (TextView) itemView.findViewById(R.id.vRetry);
        }
    }

    public class MineVideoHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public TextView vDetail;
        public LoadingView vLoading;
        public TextView vRetry;

        public MineVideoHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vLoading = (LoadingView) itemView.findViewById(R.id.vLoading);
            vRetry = (TextView) itemView.findViewById(R.id.vRetry);
            vDetail = (TextView) itemView.findViewById(R.id.vDetail);
        }
    }

    public class OtherTextHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public TextView vDetail;
        public ImageView vArraw;

        public OtherTextHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vDetail = (TextView) itemView.findViewById(R.id.vDetail);
            vArraw = (ImageView) itemView.findViewById(R.id.vArraw);
            // Alpha starts at full here; bindOtherTextHolder resets it again on every bind, after
            // long-press dimming.
            vDetail.setAlpha(1.0f);
            vArraw.setAlpha(1.0f);
        }
    }

    public class OtherImageHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public ShapedImageView vImage;

        public OtherImageHolder(@NonNull View itemView) {
            super(itemView);
            this.vTime = (TextView) itemView.findViewById(R.id.vTime);
            this.vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            this.vImage = (ShapedImageView) itemView.findViewById(R.id.vImage);
        }
    }

    public class OtherAudioHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public PressedCallbackTextView vAudio;
        /**
         * Unread tip, shown while the message has not been played.
         */
        public ImageView vAudioTip;
        public ImageView vAudioIcon;

        public OtherAudioHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vAudio = (PressedCallbackTextView) itemView.findViewById(R.id.vAudio);
            vAudioTip = (ImageView) itemView.findViewById(R.id.vAudioTip);
            vAudioIcon = (ImageView) itemView.findViewById(R.id.vAudioIcon);
        }
    }

    public class OtherVideoHolder extends RecyclerView.ViewHolder {
        public TextView vTime;
        public ShapedImageView vAvatar;
        public TextView vDetail;

        public OtherVideoHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vAvatar = (ShapedImageView) itemView.findViewById(R.id.vAvatar);
            vDetail = (TextView) itemView.findViewById(R.id.vDetail);
        }
    }

    class TipsHolder extends RecyclerView.ViewHolder {
        TextView vTime;
        TextView vTips;

        public TipsHolder(@NonNull View itemView) {
            super(itemView);
            vTime = (TextView) itemView.findViewById(R.id.vTime);
            vTips = (TextView) itemView.findViewById(R.id.vTips);
        }
    }

    /**
     * Inclusive range, so both end constants and every msgType between them count as call rows.
     */
    private boolean isVideoType(int msgType) {
        return msgType >= IEntityUtils.MSG_TYPE_RTC_CLOSE && msgType <= IEntityUtils.MSG_TYPE_RTC_NO_ANSWERED;
    }

    /**
     * setMsgRead is called when playback of a queued voice message starts, resendMsg after
     * reSendMsg has changed the state, and openPersonal when a seller's avatar is tapped.
     */
    public interface IMsgCallback {
        void setMsgRead(@NonNull MsgEntity msgEntity);

        void resendMsg(@NonNull MsgEntity msgEntity);

        void openPersonal(@NonNull UserEntity toUser);
    }

    public interface ILoadMoreCallback {
        /**
         * Receives the message at position PRELOADING_SIZE when the upward scroll reaches it.
         */
        void loadMore(MsgEntity msgEntity);
    }
}
