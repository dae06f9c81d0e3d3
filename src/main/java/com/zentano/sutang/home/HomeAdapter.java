/*
 * Shows a list of recommended users in a RecyclerView, in a single-column or a grid layout chosen
 * by HomeFragment.SPAN_COUNT. Binding a row fills in the name, the online state, a price taken
 * from the user's first active service with serviceId 1, and a photo whose display height is
 * worked out from the first video's aspect ratio or, failing that, from the downloaded image's
 * size, and is cached on the HomeRecUser. Load-more callbacks wait in a FIFO queue, and one is
 * polled when binding reaches the row PRELOADING_SIZE places before the last. setWidth must be
 * called before any holder is created, because holders size their views from mWidth. Row and
 * video-icon taps are passed to the ItemClickListener.
 */
package com.zentano.sutang.home;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcuikit.imageloader.DownloadCallBack;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.LoaderOptions;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.view.CustomAnimationView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "HomeAdapter";
    /**
     * recyclerview holder viewtype
     * <p>
     * 1.单列
     * 2.双列
     */
    private final static int TYPE_SINGLE = 0;
    /**
     * View type values returned by getItemViewType; any other value falls back to the single
     * layout in onCreateViewHolder.
     */
    private final static int TYPE_MULITY = 1;

    /**
     * Distance from the end at which paging starts: with 20 rows, binding position 17 polls the
     * next load-more callback.
     */
    private final static int PRELOADING_SIZE = 2;

    /**
     * Request code passed to the login screen that checkLogin starts from mContext.
     */
    private final static int REQUEST_CODE_LOGIN = 101;

    public static final String ADAPTER_PAYLOADS_MUSIC_PLAY = "musicPlay";
    public static final String ADAPTER_PAYLOADS_MUSIC_PAUSE = "musicPause";

    private static final String SUFFIX_GIF = ".gif";

    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created; checkLogin casts it to Activity.
     */
    private Context mContext;
    /**
     * 当前用户是否为卖家（卖家不展示视频通话图标）
     */
    private boolean isSeller = false;

    public int mLastPlayPos = -1;
    public int mCurrentPlayPos = -1;

    /**
     * Holds the very list passed to setRecUserList, and addRecUserList appends to it, so the
     * caller's list grows with the adapter.
     */
    private List<HomeRecUser> recUserList;
    /**
     * Each queued callback fires at most once, because it is removed from the queue when it is
     * polled in onBindViewHolder.
     */
    private Queue<HomeAdapter.ILoadMore> mLoadMoreQueue;

    private ItemClickListener mListener;

    /**
     * Column width in pixels; it sets the avatar and mask widths and scales the computed photo
     * heights.
     */
    private int mWidth;

    /**
     * The seller flag is read once here from the current user; updateSeller can change it later.
     */
    public HomeAdapter() {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user != null) {
            isSeller = user.isSeller();
        }
        this.mLoadMoreQueue = new LinkedList<>();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        mContext = viewGroup.getContext();
        switch (type) {
            case TYPE_SINGLE:
            default:
                View singleView = LayoutInflater.from(mContext).inflate(R.layout.item_home_single, viewGroup, false);
                return new HomeAdapter.SingleHolder(singleView);
            case TYPE_MULITY:
                View mulityView = LayoutInflater.from(mContext).inflate(R.layout.item_home_person, viewGroup, false);
                return new HomeAdapter.ViewHolder(mulityView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            bindViewHolder((ViewHolder) holder, position);
        } else if (holder instanceof SingleHolder) {
            bindSingleHolder((SingleHolder) holder, position);
        }
        // Needs an exact position match: with 3 rows it fires at position 0, and with 2 or fewer
        // rows the target is negative, so it never fires.
        if (position == getItemCount() - 1 - PRELOADING_SIZE) {
            if (!mLoadMoreQueue.isEmpty()) {
                ILoadMore queue = mLoadMoreQueue.poll();
                if (queue != null) queue.loadMore();
            }
        }
    }

    private void bindSingleHolder(SingleHolder holder, final int position) {
        final HomeRecUser homeUser = recUserList.get(position);
        // A row with no valid user id is left unbound.
        if (homeUser == null || homeUser.recUser == null || homeUser.recUser.userId <= 0) {
            return;
        }
        holder.vNickname.setText(homeUser.recUser.getDisplayName());
        holder.vSignature.setText(homeUser.recUser.signature);
        // Unlike the grid layout, online state here comes from isOnline(), and the busy/online
        // icon is shown together with the animation view.
        if (homeUser.recUser.isOnline()) {
            if (homeUser.recUser.busy) {
                holder.vOnline.setImageResource(R.drawable.icon_state_buzy);
            } else {
                holder.vOnline.setImageResource(R.drawable.icon_state_online);
            }
            holder.vOnline.setVisibility(View.VISIBLE);
            holder.vCustomAnimation.setVisibility(View.VISIBLE);
        } else {
            holder.vOnline.setVisibility(View.GONE);
            holder.vCustomAnimation.setVisibility(View.GONE);
        }

        updateAvatarSize(holder.vAvatar, homeUser);

        showUserPrice(holder.vUserPrice, homeUser.recUser, holder.vPriceUnit);

        // The last row's spacer becomes INVISIBLE so it still takes up space; in every other row
        // it is GONE and takes up none.
        if (position == recUserList.size() - 1) {
            holder.vSpace.setVisibility(View.INVISIBLE);
        } else {
            holder.vSpace.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new CustomClickListener(1000L) {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, position, homeUser);
                }
            }
        });
        ImageLoader.getInstance().load(R.drawable.shape_home_gradient).into(holder.vMask);

        // Star values other than 2, 3 and 4, including 0, 1 and 5, show the five-star icon.
        int starRes = R.drawable.icon_star_5;
        switch (homeUser.recUser.stars) {
            case 2:
                starRes = R.drawable.icon_star_2;
                break;
            case 3:
                starRes = R.drawable.icon_star_3;
                break;
            case 4:
                starRes = R.drawable.icon_star_4;
                break;
        }
        holder.vUserStar.setImageResource(starRes);
    }

    private void bindViewHolder(ViewHolder holder, final int position) {
        final HomeRecUser homeUser = recUserList.get(position);
        if (homeUser == null || homeUser.recUser == null || homeUser.recUser.userId <= 0) {
            return;
        }
        setUserInfo(holder, homeUser.recUser);

        updateAvatarSize(holder.vAvatar, homeUser);

        if (position == recUserList.size() - 1) {
            holder.vSpace.setVisibility(View.INVISIBLE);
        } else {
            holder.vSpace.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, position, homeUser);
                }
            }
        });
        ImageLoader.getInstance().load(R.drawable.shape_home_gradient).into(holder.vMask);
    }

    private void setUserInfo(ViewHolder holder, final UserEntity entity) {
        if (entity == null) {
            return;
        }
        // The grid layout treats any positive online value as online and picks the label text and
        // color by busy.
        if (entity.online > 0) {
            holder.vOnline.setVisibility(View.VISIBLE);
            if (entity.busy) {
                holder.vOnline.setText(R.string.busy);
                holder.vOnline.setTextColor(ContextCompat.getColor(mContext, R.color.sutang_color_5));
            } else {
                holder.vOnline.setText(R.string.online);
                holder.vOnline.setTextColor(ContextCompat.getColor(mContext, R.color.sutang_color_4));
            }
        } else {
            holder.vOnline.setVisibility(View.GONE);
        }
        // 设置昵称
        holder.vNickname.setText(entity.getDisplayName());
        // Concatenating with an empty string turns the int age into text.
        holder.vGenderAndAge.setText(entity.age + "");
        // 设置签名
        holder.vSignature.setText(entity.signature);
        holder.vSignature.setVisibility(TextUtils.isEmpty(entity.signature) ? View.GONE : View.VISIBLE);
        // The tap does nothing without a context; if nobody is logged in, checkLogin opens the
        // login screen instead of calling videoCall.
        holder.vIconVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext == null) return;
                if (!checkLogin()) return;
                if (mListener != null) {
                    mListener.videoCall(entity);
                }
            }
        });
        // The video icon is hidden when configuration hides money or video, or when the current
        // user is a seller.
        if (ConfigurationCenter.HIDE_MONEY || ConfigurationCenter.HIDE_VIDEO || isSeller) {
            holder.vIconVideo.setVisibility(View.GONE);
        } else {
            holder.vIconVideo.setVisibility(View.VISIBLE);
        }

        // With no separate unit view, the grid layout puts price and unit into one text, for
        // example the converted price followed by " 糖/分钟".
        showUserPrice(holder.vUserPrice, entity, null);
    }

    /**
     * Returns true when someone is logged in; otherwise it starts login for a result with
     * REQUEST_CODE_LOGIN and returns false, so the caller must wait for the next tap.
     */
    private boolean checkLogin() {
        if (PcUserManager.getInstance().isLogin()) return true;
        if (mContext != null) {
            PcLogin.from((Activity) mContext).start(REQUEST_CODE_LOGIN);
        }
        return false;
    }

    /**
     * The price stays hidden unless some service has state 1 and serviceId 1; only the first such
     * service is used. Unit code 0 means hours, 2 means seconds, and 1 or any other code means
     * minutes. When a unit view is given, as in the single layout, the number and " 糖/unit" go
     * into separate views.
     */
    private void showUserPrice(TextView price, UserEntity user, TextView tvUnit) {
        if (!ConfigurationCenter.HIDE_MONEY && user != null && user.userServiceList != null && user.userServiceList.size() != 0) {
            price.setVisibility(View.GONE);
            for (UserServiceEntity userService : user.userServiceList) {
                if (userService == null || userService.state != 1 || userService.service == null || userService.service.serviceId != 1)
                    continue;
                String unit = "小时";
                switch (userService.price.unit) {
                    case 0:
                        unit = "小时";
                        break;
                    case 1:
                        unit = "分钟";
                        break;
                    case 2:
                        unit = "秒";
                        break;
                    default:
                        unit = "分钟";
                        break;
                }
                if (tvUnit != null) {
                    price.setText(CoinUtil.numberConvertToIntStr(userService.price.price));
                    price.setVisibility(View.VISIBLE);
                    tvUnit.setText(" 糖/" + unit);
                } else {
                    price.setText(CoinUtil.numberConvertToIntStr(userService.price.price) + " 糖/" + unit);
                    price.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Returning here keeps the price hidden when no service matched, since it was already
            // hidden at the start of this branch.
            return;
        }
        price.setVisibility(View.GONE);
    }

    /**
     * 更新图片大小
     */
    private void updateAvatarSize(ImageView img, @NonNull HomeRecUser homeUser) {
        if (homeUser.recUser == null) return;
        // The tag records which HomeRecUser this view currently shows, so the asynchronous size
        // callback can tell whether the recycled view has moved on to another user.
        img.setTag(R.id.vAvatar, homeUser);

        // A height cached on the HomeRecUser is reused; otherwise it is taken from the first video
        // and, if that gives 0, learned asynchronously from the image itself while a placeholder
        // is shown.
        if (homeUser.height > 0) {
            loadImg(img, homeUser, homeUser.height);
        } else {
            int height = calImgHeight(homeUser.recUser);
            if (height > 0) {
                homeUser.height = height;
                loadImg(img, homeUser, homeUser.height);
            } else {
                ImageLoader.getInstance()
                        .load(R.drawable.common_user_placeholder)
                        .placeholder(R.drawable.common_user_placeholder)
                        .into(img);
                calAndLoadImg(img, homeUser);
            }
        }
    }

    /**
     * Downloads the photo only to learn its size: a 600x900 image with mWidth 360 gives
     * 900/600*360 = 540. The result is cached on homeUser so later binds skip this step, and the
     * image is loaded only if the view's tag is still this same HomeRecUser instance.
     */
    private void calAndLoadImg(final ImageView img, @NonNull final HomeRecUser homeUser) {
        String url = getPhotoUrl(homeUser.recUser);
        ImageLoader.getInstance()
                .load(url)
                .placeholder(R.drawable.common_user_placeholder)
                .downloadOnly(mContext, new DownloadCallBack() {
                    @Override
                    public void onGetSize(int width, int height) {
                        if (width <= 0 || height <= 0) {
                            return;
                        }
                        int newHeight = (int) (height * 1.0f / width * mWidth);
                        homeUser.height = newHeight;
                        if (img.getTag(R.id.vAvatar) == homeUser) {
                            loadImg(img, homeUser, newHeight);
                        }
                    }

                    @Override
                    public void onDownloadSuccess(File file) {

                    }
                });
    }

    /**
     * 根据第一个视频的宽高计算图片高度
     */
    private int calImgHeight(UserEntity entity) {
        // Scales the first video's height to mWidth: a 720x1280 video with mWidth 360 gives
        // 1280/720*360 = 640. It returns 0 when the entity is null, there are no videos, or the
        // first video lacks positive dimensions.
        int height = 0;
        if (entity == null) {
            return height;
        }
        if (entity.userVideos != null && entity.userVideos.size() > 0) {
            UserVideoEntity videoEntity = entity.userVideos.get(0);
            if (videoEntity != null && videoEntity.width > 0 && videoEntity.height > 0) {
                height = (int) (videoEntity.height * 1.0f / videoEntity.width * mWidth);
            }
        }
        if (height > 0) return height;
        return height;
    }

    /**
     * The URL comes from getPhotoUrl; URLs ending in .gif are loaded as animated GIFs and cached
     * with the ALL disk strategy.
     */
    private void loadImg(ImageView img, @NonNull HomeRecUser homeUser, int imgHeight) {
        String url = getPhotoUrl(homeUser.recUser);
        LoaderOptions loaderOptions = ImageLoader.getInstance()
                .load(url)
                .placeholder(R.drawable.common_user_placeholder);
        if (url.endsWith(SUFFIX_GIF)) {
            loaderOptions.diskCacheStrategy(LoaderOptions.CacheStrategy.ALL);
            loaderOptions.asGif();
        }
        loaderOptions.into(img);
    }

    /**
     * Priority: in grid mode only, the first video's gif, then its cover; then the first photo's
     * URL; then the avatar. A null entity gives an empty string.
     */
    private String getPhotoUrl(UserEntity entity) {
        if (entity == null) {
            return "";
        }
        List<UserVideoEntity> userVideos = entity.userVideos;
        String photoUrl = "";
        if (userVideos != null && userVideos.size() > 0) {
            if (HomeFragment.SPAN_COUNT > 1 && !TextUtils.isEmpty(userVideos.get(0).gif)) {
                photoUrl = userVideos.get(0).gif;
            } else if (HomeFragment.SPAN_COUNT > 1 && !TextUtils.isEmpty(userVideos.get(0).cover)) {
                photoUrl = userVideos.get(0).cover;
            }
        }
        if (!TextUtils.isEmpty(photoUrl)) return photoUrl;

        if (entity.photoList != null && entity.photoList.size() > 0 && entity.photoList.get(0) != null && !TextUtils.isEmpty(entity.photoList.get(0).photoUrl)) {
            photoUrl = entity.photoList.get(0).photoUrl;
        }
        if (!TextUtils.isEmpty(photoUrl)) return photoUrl;

        return entity.avatar;
    }

    @Override
    public int getItemCount() {
        // Zero until setRecUserList has supplied a list.
        if (recUserList != null) {
            return recUserList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type, decided by the static span count rather than by position.
        if (HomeFragment.SPAN_COUNT > 1) {
            return TYPE_MULITY;
        } else
            return TYPE_SINGLE;
    }


    /**
     * Pending callbacks from the previous list are cleared before the new one is queued, so only
     * the new callback can fire.
     */
    public void setRecUserList(List<HomeRecUser> recUserList, ILoadMore iLoadMore) {
        this.recUserList = recUserList;
        mLoadMoreQueue.clear();
        notifyDataSetChanged();
        addLoadMore(iLoadMore);
    }

    /**
     * Each user is wrapped in a HomeRecUser and skipped when contains() finds an equal one already
     * present. For example, 20 rows plus 10 users with 2 duplicates gives 28 rows and notifies an
     * insert of 8 at index 20. If no list is set yet, the users are dropped but the callback is
     * still queued.
     */
    public void addRecUserList(List<UserEntity> newUsers, ILoadMore iLoadMore) {

        if (recUserList != null && newUsers != null) {
            int oldSize = recUserList.size();
            for (UserEntity user : newUsers) {
                HomeRecUser homeRecUser = new HomeRecUser(user);
                if (!recUserList.contains(homeRecUser)) {
                    recUserList.add(homeRecUser);
                }
            }

            notifyItemRangeInserted(oldSize, recUserList.size() - oldSize);
        }
        addLoadMore(iLoadMore);
    }

    /**
     * A null callback is ignored; the others are queued in order and consumed one at a time by
     * onBindViewHolder.
     */
    private void addLoadMore(ILoadMore iLoadMore) {
        Logger.i("HomeAdapter::addLoadMore");
        if (iLoadMore == null) {
            return;
        }
        if (mLoadMoreQueue != null) {
            mLoadMoreQueue.offer(iLoadMore);
        }
    }

    /**
     * Only affects holders created afterwards; existing holders keep the sizes they were given in
     * their constructors.
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * A null seller leaves the flag unchanged, but all rows are still rebound so the video icon's
     * visibility is updated.
     */
    public void updateSeller(UserEntity seller) {
        if (seller != null) {
            isSeller = seller.isSeller();
        }
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Grid row holder; as an inner class it reads the adapter's mWidth when it is constructed.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView vOnline;
        TextView vUserPrice;
        TextView vNickname;
        TextView vGenderAndAge;
        TextView vSignature;
        ImageView vAvatar;
        ImageView vIconVideo;
        ImageView vMask;
        View vSpace;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vOnline = itemView.findViewById(R.id.vOnline);
            vUserPrice = itemView.findViewById(R.id.vUserPrice);
            vNickname = itemView.findViewById(R.id.vNickname);
            vGenderAndAge = itemView.findViewById(R.id.vGenderAndAge);
            vSignature = itemView.findViewById(R.id.vSignature);
            vAvatar = itemView.findViewById(R.id.vAvatar);
            vIconVideo = itemView.findViewById(R.id.vIconVideo);
            vMask = itemView.findViewById(R.id.vMask);
            vSpace = itemView.findViewById(R.id.vSpace);
            //update image size
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vAvatar.getLayoutParams();
            layoutParams.width = mWidth;
            // In grid mode the avatar height wraps its content; otherwise the avatar is square at
            // mWidth.
            layoutParams.height = HomeFragment.SPAN_COUNT > 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : mWidth;
            vAvatar.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) vMask.getLayoutParams();
            layoutParams1.width = mWidth;
            layoutParams1.height = ScreenUtils.dp2Px(70.f);
            vMask.setLayoutParams(layoutParams1);

        }
    }

    /**
     * Single-column row holder; it also sizes its views from mWidth when constructed.
     */
    class SingleHolder extends RecyclerView.ViewHolder {
        // 头像
        ImageView vAvatar;
        // 头像加载遮罩
        ImageView vMask;
        // 上线状态
        ImageView vOnline;
        // 上线动画
        CustomAnimationView vCustomAnimation;
        // 用户描述
        TextView vSignature;
        // 用户姓名
        TextView vNickname;
        // 用户评分
        ImageView vUserStar;
        // 价格单位
        TextView vPriceUnit;
        // 用户价格
        TextView vUserPrice;
        View vSpace;

        public SingleHolder(@NonNull View itemView) {
            super(itemView);
            vAvatar = itemView.findViewById(R.id.vAvatar);
            vMask = itemView.findViewById(R.id.vMask);
            vOnline = itemView.findViewById(R.id.vOnline);
            vCustomAnimation = itemView.findViewById(R.id.vCustomAnimation);
            vSignature = itemView.findViewById(R.id.vSignature);
            vNickname = itemView.findViewById(R.id.vNickname);
            vUserStar = itemView.findViewById(R.id.vUserStar);
            vPriceUnit = itemView.findViewById(R.id.vPriceUnit);
            vUserPrice = itemView.findViewById(R.id.vUserPrice);
            vSpace = itemView.findViewById(R.id.vSpace);

            //update image size
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vAvatar.getLayoutParams();
            layoutParams.width = mWidth;
            // Avatar aspect 9:10, so mWidth 360 gives a height of 400.
            layoutParams.height = mWidth * 10 / 9;
            vAvatar.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) vMask.getLayoutParams();
            layoutParams1.width = mWidth;
            layoutParams1.height = ScreenUtils.dp2Px(114.f);
            vMask.setLayoutParams(layoutParams1);
        }
    }

    /**
     * 加载更多回调
     */
    public interface ILoadMore {
        /**
         * Called at most once for each queued instance, when binding reaches the preload row.
         */
        void loadMore();
    }

    /**
     * Receives row taps with the position captured at bind time, and video-call requests made
     * after the login check.
     */
    public interface ItemClickListener {
        /**
         * item 点击回调
         *
         * @param v          item 点击的view
         * @param position   item pos
         * @param listEntity item 数据
         */
        void onItemClick(View v, int position, HomeRecUser listEntity);

        /**
         * 视频通话
         */
        void videoCall(@NonNull UserEntity entity);
    }
}
