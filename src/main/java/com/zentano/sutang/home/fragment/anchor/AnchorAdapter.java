/*
 * Binds a list of recommended users to RecyclerView cells, either a compact grid card or a larger
 * single-column card depending on ConfigurationCenter.SPAN_COUNT. The host calls setWidth before
 * any cell is created, because the holder constructors size the avatar and mask from mWidth. It
 * then feeds data through setRecUserList and later addRecUserList, and each call may queue an
 * ILoadMore callback. Binding the cell three from the end polls one queued callback, so each
 * callback fires once. Avatar heights come from a cached value, the first video's aspect ratio, or
 * a size-probe download, and are stored on each HomeRecUser for reuse.
 */
package com.zentano.sutang.home.fragment.anchor;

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
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.view.CustomAnimationView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AnchorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "AnchorAdapter";
    private static final int REQUEST_CODE_LOGIN = 101;
    /**
     * Distance from the end at which the next queued load-more fires: with 20 items, binding
     * position 17 (20 - 1 - 2) triggers it.
     */
    private static final int PRELOADING_SIZE = 2;
    /**
     * View types returned by getItemViewType; every position gets the same one, chosen from
     * SPAN_COUNT.
     */
    private static final int TYPE_SINGLE = 0;
    private static final int TYPE_MULITY = 1;

    private static final String SUFFIX_GIF = ".gif";
    public static final String ADAPTER_PAYLOADS_MUSIC_PLAY = "musicPlay";
    public static final String ADAPTER_PAYLOADS_MUSIC_PAUSE = "musicPause";
    public int mLastPlayPos = -1;
    public int mCurrentPlayPos = -1;
    /**
     * Read in the constructor and again in updateSeller; setUserInfo combines it with the
     * HIDE_MONEY and HIDE_VIDEO flags.
     */
    private boolean isSeller = false; //判断是否是商家，如果是商家，不显示视频通话按钮
    /**
     * Held by reference: addRecUserList appends to this same list object, so the caller's list and
     * the adapter share state. It stays null until setRecUserList is called.
     */
    private List<HomeRecUser> recUserList;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first cell is created;
     * checkLogin casts it to Activity to start the login screen.
     */
    private Context mContext;
    // 用户item宽度
    private int mWidth;
    // 监听器
    private ItemClickListener mListener;
    /**
     * FIFO of pending load-more callbacks; setRecUserList empties it, and each data call may add
     * one.
     */
    private Queue<ILoadMore> mLoadMoreQueue;

    /**
     * Seeds isSeller from the current user when one is logged in; otherwise it stays false until
     * updateSeller.
     */
    public AnchorAdapter() {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity != null) {
            isSeller = userEntity.isSeller();
        }
        // 初始化加载更多队列
        mLoadMoreQueue = new LinkedList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cached because colors, the login screen and the size-probe download need a Context
        // outside the holder.
        mContext = parent.getContext();
        switch (viewType) {
            case TYPE_MULITY:
                View mulityView = LayoutInflater.from(mContext).inflate(R.layout.item_home_person, parent, false);
                return new ViewHolder(mulityView);
            case TYPE_SINGLE:
            default:
                View singleView = LayoutInflater.from(mContext).inflate(R.layout.item_home_single, parent, false);
                return new SingleHolder(singleView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            bindViewHolder((ViewHolder) holder, position);
        } else if (holder instanceof SingleHolder) {
            bindSingleHolder((SingleHolder) holder, position);
        }

        //添加上拉加载
        if (position == getItemCount() - 1 - PRELOADING_SIZE && !mLoadMoreQueue.isEmpty()) {
            ILoadMore loadMore = mLoadMoreQueue.poll();
            if (loadMore != null) {
                loadMore.loadMore();
            }
        }
    }

    private void bindSingleHolder(SingleHolder holder, int position) {
        final HomeRecUser item = recUserList.get(position);
        //数据无效时不绑定
        if (item == null || item.recUser == null || item.recUser.userId <= 0) {
            return;
        }
        holder.nickname.setText(item.recUser.getDisplayName());
        holder.signature.setText(item.recUser.signature);

        // The status icon and the animation view are shown or hidden together; busy only changes
        // which icon appears.
        if (item.recUser.isOnline()){
            if (item.recUser.busy){
                holder.online.setImageResource(R.drawable.icon_state_buzy);
            }else {
                holder.online.setImageResource(R.drawable.icon_state_online);
            }
            holder.online.setVisibility(View.VISIBLE);
            holder.customAnimation.setVisibility(View.VISIBLE);
        }else {
            holder.online.setVisibility(View.GONE);
            holder.customAnimation.setVisibility(View.GONE);
        }
        // 头像
        updateAvatarSize(holder.avatar, item);
        // 金额
        showUserPrice(holder.userPrice, item.recUser, holder.priceUnit);

        // 最后一项显示底部间距
        if (position == recUserList.size() - 1) {
            // INVISIBLE keeps the spacer's height as padding under the last card, while GONE
            // collapses it for every other card.
            holder.space.setVisibility(View.INVISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }

        // Built with 1000L, unlike the no-argument listener on grid cells; the item and position
        // captured at bind time are passed to onItemClick.
        holder.itemView.setOnClickListener(new CustomClickListener(1000L) {
            @Override
            public void onSingleClick(View view) {
                if (mListener != null) {
                    mListener.onItemClick(view, position, item);
                }
            }
        });
        // 遮罩
        ImageLoader.getInstance().load(R.drawable.shape_home_gradient).into(holder.mask);

        //星级
        int startsRes = R.drawable.icon_star_5 ;
        // Stars 2, 3 and 4 pick matching icons; any other value, including 0, 1 or 5, keeps the
        // five-star icon set above.
        switch (item.recUser.stars){
            case 2:
                startsRes = R.drawable.icon_star_2;
                break;
            case 3:
                startsRes = R.drawable.icon_star_3;
                break;
            case 4:
                startsRes = R.drawable.icon_star_4;
                break;
                default:
                    break;
        }
        holder.userStar.setImageResource(startsRes);

}

    // 绑定数据
    private void bindViewHolder(ViewHolder holder, int position) {
        final HomeRecUser item = recUserList.get(position);
        //数据无效时不绑定
        if (item == null || item.recUser == null || item.recUser.userId <= 0) {
            return;
        }
        // Draws status, texts, the video button and the price; the avatar is loaded separately
        // below.
        setUserInfo(holder, item.recUser);
        // 头像
        updateAvatarSize(holder.avatar, item);

        // 最后一项显示底部间距
        if (position == recUserList.size() - 1) {
            holder.space.setVisibility(View.INVISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mListener != null) {
                    mListener.onItemClick(view, position, item);
                }
            }
        });
        // 遮罩
        ImageLoader.getInstance().load(R.drawable.shape_home_gradient).into(holder.mask);
    }

    // 设置用户信息
    private void setUserInfo(ViewHolder holder, final UserEntity user) {
        if (user == null) {
            return;
        }

        // 在线
        if (user.online > 0) {
            // The text label shows only when online is positive, with busy and online shown in
            // different colors.
            holder.online.setVisibility(View.VISIBLE);
            if (user.busy) {
                holder.online.setText(R.string.busy);
                holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.sutang_color_5));
            } else {
                holder.online.setText(R.string.online);
                holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.sutang_color_4));
            }
        } else {
            holder.online.setVisibility(View.GONE);
        }

        // 用户名
        holder.nickname.setText(user.getDisplayName());
        // 年龄
        holder.genderAndAge.setText(user.age + "");
        // 签名
        holder.signature.setText(user.signature);
        // Hidden when the signature is null or empty, so the empty row takes no space.
        holder.signature.setVisibility(TextUtils.isEmpty(user.signature) ? View.GONE : View.VISIBLE);

        // 视频通话
        holder.iconVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Context and login are checked again at tap time. When the user is not logged in,
                // checkLogin opens the login screen and this call request is dropped.
                if (mContext == null) {
                    return;
                }

                if (!checkLogin()) {
                    return;
                }

                if (mListener != null) {
                    mListener.videoCall(user);
                }
            }
        });

        // 处理金额信息,是否显示通话按钮
        if (ConfigurationCenter.HIDE_MONEY || ConfigurationCenter.HIDE_VIDEO || isSeller) {
            // Hidden whenever money or video is globally hidden, or the current user is a seller;
            // the click listener stays attached either way.
            holder.iconVideo.setVisibility(View.GONE);
        } else {
            holder.iconVideo.setVisibility(View.VISIBLE);
        }

        // 金额信息
        showUserPrice(holder.userPrice, user, null);
    }

    /**
     * Returns true only when a user is logged in. Otherwise it starts the login flow with
     * REQUEST_CODE_LOGIN when a Context is known, and returns false so the caller just stops.
     */
    private boolean checkLogin() {
        if (PcUserManager.getInstance().isLogin()) {
            return true;
        } else if (mContext != null) {
            PcLogin.from((Activity) mContext).start(REQUEST_CODE_LOGIN);
        }
        return false;
    }

    /**
     * 缺少unit，设置单位为"分钟"
     *
     * @param textView 单价
     * @param user     userEntity
     * @param unitView 单位
     */
    private void showUserPrice(TextView textView, UserEntity user, TextView unitView) {
        // Hidden up front when money display is off or the user has no services at all.
        if (ConfigurationCenter.HIDE_MONEY || user == null || user.userServiceList == null || user.userServiceList.size() == 0) {
            textView.setVisibility(View.GONE);
            return;
        }

        // Uses the first entry that is switched on and is the video-chat service; later matches
        // are ignored, and if none matches the price view is hidden at the end.
        for (UserServiceEntity userServiceEntity : user.userServiceList) {
            if (userServiceEntity == null) {
                continue;
            }

            String unit;
            if (userServiceEntity.state == Constants.SERVICE_STATE_ON && userServiceEntity.service != null && userServiceEntity.service.serviceId == Constants.SERVICE_TYPE_VIDEO_CHAT) {
                // Known unit keys map to their unit strings; any unknown key falls back to
                // USER_PRICE_UNIT_1.
                switch (userServiceEntity.price.unit) {
                    case IEntityUtils.USER_PRICE_KEY_0:
                        unit = IEntityUtils.USER_PRICE_UNIT_0;
                        break;
                    case IEntityUtils.USER_PRICE_KEY_1:
                        unit = IEntityUtils.USER_PRICE_UNIT_1;
                        break;
                    case IEntityUtils.USER_PRICE_KEY_2:
                        unit = IEntityUtils.USER_PRICE_UNIT_2;
                        break;
                    default:
                        unit = IEntityUtils.USER_PRICE_UNIT_1;
                        break;
                }

                // With a separate unit view, as on the single card, the number and unit go into
                // two views; otherwise, as on the grid card, they are joined into one string.
                if (unitView != null) {
                    textView.setText(CoinUtil.numberConvertToIntStr(userServiceEntity.price.price));
                    textView.setVisibility(View.VISIBLE);
                    unitView.setText(IEntityUtils.USER_PRICE_UNIT_TEXT + unit);
                } else {
                    textView.setText(CoinUtil.numberConvertToIntStr(userServiceEntity.price.price) + IEntityUtils.USER_PRICE_UNIT_TEXT + unit);
                    textView.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        textView.setVisibility(View.GONE);
    }

    // 头像
    private void updateAvatarSize(final ImageView imageView, @NonNull final HomeRecUser user) {
        if (user.recUser == null) {
            return;
        }
        // Tagging the view with its HomeRecUser lets the async size callback tell whether the view
        // has been rebound to another user in the meantime.
        imageView.setTag(R.id.vAvatar, user);

        // A height stored on the item by an earlier bind or probe is reused, so later binds skip
        // the calculation.
        if (user.height > 0) {
            loadImg(imageView, user, user.height);
        } else {
            // 根据视频尺寸计算高度
            int height = calImgHeight(user.recUser);
            // Zero means there is no usable video size: the placeholder shows while calAndLoadImg
            // fetches the image only to learn its dimensions.
            if (height > 0) {
                user.height = height;
                loadImg(imageView, user, user.height);
            } else {
                ImageLoader.getInstance().load(R.drawable.common_user_placeholder).placeholder(R.drawable.common_user_placeholder).into(imageView);
                //预下载获取尺寸
                calAndLoadImg(imageView, user);
            }
        }
    }

    private void calAndLoadImg(final ImageView imageView, @NonNull final HomeRecUser user) {
        String url = getPhotoUrl(user.recUser);

        ImageLoader.getInstance().load(url).placeholder(R.drawable.common_user_placeholder).downloadOnly(mContext,
                new DownloadCallBack() {

                    @Override
                    public void onDownloadSuccess(File file) {

                    }

                    @Override
                    public void onGetSize(int width, int height) {
                        // A non-positive width would divide by zero, so the callback gives up.
                        if (width <= 0 || height <= 0) {
                            return;
                        }
                        // Scales the image height to the cell width, e.g. 600x900 with mWidth 300
                        // gives 450; the result is cached on the item even if the view has since
                        // moved on.
                        int mHeight = (int) (height * 1.0f / width * mWidth);
                        user.height = mHeight;
                        // The identity check against the tag set in updateAvatarSize stops a late
                        // callback from drawing into a cell that now shows another user.
                        if (imageView.getTag(R.id.vAvatar) != user) {
                            return;
                        }
                        loadImg(imageView, user, mHeight);
                    }
                });
    }

    /**
     * Returns the first video's height scaled to mWidth, e.g. a 720x1280 video with mWidth 360
     * gives 640. Returns 0 when there is no video or its size is not positive.
     */
    private int calImgHeight(UserEntity user) {
        if (user == null) {
            return 0;
        }
        int height = 0;
        if (user.userVideos != null && user.userVideos.size() > 0) {
            UserVideoEntity userVideoEntity = user.userVideos.get(0);
            if (userVideoEntity != null && userVideoEntity.width > 0 && userVideoEntity.height > 0) {
                height = (int) (userVideoEntity.height * 1.0f / userVideoEntity.width * mWidth);
            }
        }

        if (height > 0) {
            return height;
        }

        return height;
    }

    private void loadImg(final ImageView imageView, @NonNull final HomeRecUser user, int height) {
        String url = getPhotoUrl(user.recUser);

        LoaderOptions loaderOptions = ImageLoader.getInstance().load(url).placeholder(R.drawable.common_user_placeholder);
        // GIF URLs load as animations and are cached with the ALL strategy; other URLs use the
        // loader's defaults.
        if (url.endsWith(SUFFIX_GIF)) {
            loaderOptions.diskCacheStrategy(LoaderOptions.CacheStrategy.ALL);
            loaderOptions.asGif();
        }
        loaderOptions.into(imageView);
    }


    /**
     * 显示1动图、2视频封面、3照片墙、4头像
     *
     * @param user 主播
     */
    private String getPhotoUrl(UserEntity user) {
        // Fallback order: the first video's gif, then its cover (both only when SPAN_COUNT is
        // above 1), then the first photo, then the avatar.
        if (user == null) {
            return "";
        }

        String path = "";
        List<UserVideoEntity> userVideos = user.userVideos;
        if (userVideos != null && userVideos.size() > 0) {
            if (ConfigurationCenter.SPAN_COUNT > 1 && !TextUtils.isEmpty(userVideos.get(0).gif)) {
                path = userVideos.get(0).gif;
            } else if (ConfigurationCenter.SPAN_COUNT > 1 && !TextUtils.isEmpty(userVideos.get(0).cover)) {
                path = userVideos.get(0).cover;
            }
        }

        if (!TextUtils.isEmpty(path)) {
            return path;
        }

        if (user.photoList != null && user.photoList.size() > 0 && user.photoList.get(0) != null && !TextUtils
                .isEmpty(user.photoList.get(0).photoUrl)) {
            path = user.photoList.get(0).photoUrl;
        }

        if (!TextUtils.isEmpty(path)) {
            return path;
        }

        return user.avatar;
    }

    @Override
    public int getItemCount() {
        // A null list, before setRecUserList is called, counts as zero items.
        return recUserList != null ? recUserList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Grid cells when SPAN_COUNT is above 1, single cards otherwise; no position differs from
        // another.
        return ConfigurationCenter.SPAN_COUNT > 1 ? TYPE_MULITY : TYPE_SINGLE;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView online;
        TextView userPrice;
        TextView nickname;
        TextView genderAndAge;
        TextView signature;
        ImageView avatar;
        ImageView iconVideo;
        ImageView mask;
        View space;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            online = itemView.findViewById(R.id.vOnline);
            userPrice = itemView.findViewById(R.id.vUserPrice);
            nickname = itemView.findViewById(R.id.vNickname);
            genderAndAge = itemView.findViewById(R.id.vGenderAndAge);
            signature = itemView.findViewById(R.id.vSignature);
            avatar = itemView.findViewById(R.id.vAvatar);
            iconVideo = itemView.findViewById(R.id.vIconVideo);
            mask = itemView.findViewById(R.id.vMask);
            space = itemView.findViewById(R.id.vSpace);

            // Sizes are fixed when the holder is built, from mWidth at that moment. The width is
            // the item width; the height wraps the image in grid mode and is square otherwise.
            ConstraintLayout.LayoutParams avatarLp = (ConstraintLayout.LayoutParams) avatar.getLayoutParams();
            avatarLp.width = mWidth;
            avatarLp.height = ConfigurationCenter.SPAN_COUNT > 1 ? ConstraintLayout.LayoutParams.WRAP_CONTENT : mWidth;
            avatar.setLayoutParams(avatarLp);

            ConstraintLayout.LayoutParams maskLp = (ConstraintLayout.LayoutParams) mask.getLayoutParams();
            maskLp.width = mWidth;
            // The gradient mask covers a fixed 70dp strip across the full item width.
            maskLp.height = ScreenUtils.dp2Px(70f);
            mask.setLayoutParams(maskLp);
        }
    }

    class SingleHolder extends RecyclerView.ViewHolder{

        ImageView avatar;
        ImageView mask;
        ImageView online;
        CustomAnimationView customAnimation;
        TextView signature;
        TextView nickname;
        ImageView userStar;
        TextView priceUnit;
        TextView userPrice;
        View space;

        public SingleHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.vAvatar);
            mask = itemView.findViewById(R.id.vMask);

            online = itemView.findViewById(R.id.vOnline);
            customAnimation = itemView.findViewById(R.id.vCustomAnimation);
            signature = itemView.findViewById(R.id.vSignature);
            nickname = itemView.findViewById(R.id.vNickname);
            userStar = itemView.findViewById(R.id.vUserStar);

            priceUnit = itemView.findViewById(R.id.vPriceUnit);
            userPrice = itemView.findViewById(R.id.vUserPrice);
            space = itemView.findViewById(R.id.vSpace);

            // Single cards use a 9:10 frame, e.g. mWidth 360 gives an avatar 400 high; integer
            // division drops any fraction.
            ConstraintLayout.LayoutParams avatarLp = (ConstraintLayout.LayoutParams) avatar.getLayoutParams();
            avatarLp.width = mWidth;
            avatarLp.height = mWidth*10/9;
            avatar.setLayoutParams(avatarLp);

            ConstraintLayout.LayoutParams maskLp = (ConstraintLayout.LayoutParams) mask.getLayoutParams();
            maskLp.width = mWidth;
            maskLp.height = ScreenUtils.dp2Px(114f);
            mask.setLayoutParams(maskLp);
        }
    }

    // 设置用户数据
    public void setRecUserList(List<HomeRecUser> recUserList, ILoadMore iLoadMore) {
        // The list is kept by reference. The queue is cleared so callbacks tied to the previous
        // list cannot fire, and only then is this call's callback queued.
        this.recUserList = recUserList;
        mLoadMoreQueue.clear();
        notifyDataSetChanged();
        addLoadMore(iLoadMore);
    }

    // 添加用户数据
    public void addRecUserList(List<UserEntity> addList, ILoadMore iLoadMore) {
        if (recUserList != null && addList != null) {
            // Does nothing to the data when either list is null, yet still queues the callback.
            // Entries that contains reports as already present are skipped. Only the count
            // actually appended is reported, e.g. 10 incoming with 3 already present inserts 7
            // rows from start.
            int start = recUserList.size();
            //去重
            for (UserEntity user : addList) {
                HomeRecUser homeRecUser = new HomeRecUser(user);
                if (!recUserList.contains(homeRecUser)) {
                    recUserList.add(homeRecUser);
                }
            }
            notifyItemRangeInserted(start, recUserList.size() - start);
        }
        addLoadMore(iLoadMore);
    }


    // 加载更多数据队列
    private void addLoadMore(ILoadMore iLoadMore) {
        Logger.i("AnchorAdapter::addLoadMore");
        // A null callback queues nothing, so no further load fires until a later call supplies
        // one.
        if (iLoadMore == null) {
            return;
        }

        if (mLoadMoreQueue != null) {
            mLoadMoreQueue.offer(iLoadMore);
        }
    }

    //加载更多回调接口
    public interface ILoadMore {
        void loadMore();
    }

    // 设置item宽度
    public void setWidth(int width) {
        // Must be set before cells are created, since the holder constructors and both
        // height-ratio calculations read it.
        mWidth = width;
    }

    /**
     * Rebinds every cell so the video button follows the new seller state; a null user keeps the
     * previous value.
     */
    public void updateSeller(UserEntity userEntity) {
        if (userEntity != null) {
            isSeller = userEntity.isSeller();
        }

        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.mListener = listener;
    }

    public interface ItemClickListener {
        /**
         * item点击回调
         *
         * @param postion     位置
         * @param homeRecUser 推荐用户
         */
        void onItemClick(View view, int postion, HomeRecUser homeRecUser);

        /**
         * 视频通话
         *
         * @param videoUser 被呼叫用户
         */
        void videoCall(@NonNull UserEntity videoUser);
    }
}
