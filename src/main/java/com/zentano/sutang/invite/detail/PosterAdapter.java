/*
 * Shows a horizontal list of share posters, each built from a downloaded background with a QR code
 * of the item's URL drawn onto it, plus an optional caption image. Poster size is fixed once per
 * process from the screen size in a static block. Each view holder applies that size to its poster
 * view. Binding adds side margins so the first and last posters sit centred, then starts an
 * asynchronous download. The finished bitmap is applied only if the holder still shows the same
 * item. QR bitmaps are cached per URL for the adapter's lifetime, so rebinding an item does not
 * regenerate its code.
 */
package com.zentano.sutang.invite.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentano.pccommon.utils.QRCodeUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.imageloader.DownloadCallBack;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.sutang.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.PosterViewHolder> {

    private static final String TAG = PosterAdapter.class.getSimpleName();

    private static final float POSTER_RATIO = 0.7092199F;
    /**
     * Public so other code can size itself to the poster; computed once per class load and not
     * updated if the screen size later changes.
     */
    public static final int POSTER_WIDTH;
    private static final int POSTER_HEIGHT;
    static {
        // Screens at least 667dp tall get 80% of the screen width, shorter ones 76%, and the
        // height keeps a 300:423 shape; e.g. a 1080px wide tall screen gives width 864 and height
        // (int)(864*423/300) = 1218.
        POSTER_WIDTH =(int) (ScreenUtils.getScreenSize().y >= ScreenUtils.dp2Px(667) ? (ScreenUtils.getScreenSize().x * 0.8f) : (ScreenUtils.getScreenSize().x * 0.76f));
        POSTER_HEIGHT = (int) (POSTER_WIDTH * 423 /300f);
    }

    private Context mContext;
    private List<PcTypes.ShareInfo> mShareInfoList;
    /**
     * Horizontal space left beside one poster; half of it goes on each outer edge of the list,
     * e.g. 1080 - 864 = 216, so 108px.
     */
    private int mRemainedWidth;
    /**
     * QR bitmaps keyed by share URL, filled on the main-thread download callback; grows with each
     * distinct URL and is never cleared.
     */
    private HashMap<String, Bitmap> mCodeHashMap;

    public PosterAdapter(Context context, List<PcTypes.ShareInfo> shareInfos) {
        mContext = context;
        mShareInfoList = shareInfos;
        this.mCodeHashMap = new HashMap<>();
        mRemainedWidth = ScreenUtils.getScreenSize().x - POSTER_WIDTH;
        Logger.i(TAG +"::mRemainedWidth = " + mRemainedWidth);
        Logger.i(TAG +"::POSTER_WIDTH = " + POSTER_WIDTH + " POSTER_HEIGHT = " + POSTER_HEIGHT
                + " screenY = " + ScreenUtils.getScreenSize().y
                + " 1dp = " + ScreenUtils.dp2Px(1));

    }

    @NonNull
    @Override
    public PosterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PosterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_poster, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PosterViewHolder holder, int position) {
        final PcTypes.ShareInfo shareInfo= mShareInfoList.get(position);
        // A null entry returns before any view is touched, so a recycled holder keeps whatever the
        // previous item left on it.
        if (shareInfo == null) {
            return;
        }
        //Update childView margin
        int leftPadding = position == 0 ? mRemainedWidth/2 : 0;
        // Only the first item gets a left margin and only the last a right margin; a one-item list
        // gets both, centring the single poster. Middle items are reset to 0 because holders are
        // reused.
        int rightPadding = position == getItemCount()-1 ? mRemainedWidth/2 : 0;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        lp.leftMargin = leftPadding;
        lp.rightMargin = rightPadding;
        holder.itemView.setLayoutParams(lp);
        Logger.i(TAG + "::pos = " + position + " leftPadding = " + leftPadding + " rightPadding = " + rightPadding);

        //Poster
        holder.vPoster.setTag(R.id.vPoster, shareInfo);
        // The item is stored as a tag on the poster view before downloading so the callback can
        // tell whether the holder was rebound meanwhile. The background is fetched only, not
        // displayed, because it is composed with the QR code first.
        ImageLoader.getInstance()
                .load(shareInfo.getBill() + "")
                .resize(ScreenUtils.dp2Px(300), ScreenUtils.dp2Px(423))
                /**如果当前的资源文件未下载过，先下载后再合成*/
                .downloadOnly(mContext, new DownloadCallBack() {
                    @Override
                    public void onGetSize(int width, int height) {

                    }

                    @Override
                    public void onDownloadSuccess(File file) {
                        // Reference comparison: if the holder now shows another item, this stale
                        // download is dropped rather than overwriting the newer poster.
                        if (holder.vPoster.getTag(R.id.vPoster) != shareInfo) {
                            return;
                        }
                        // The copy produces a mutable ARGB_8888 bitmap, which the QR code is then
                        // composed onto.
                        Bitmap bitmapBg = BitmapFactory.decodeFile(file.getPath()).copy(Bitmap.Config.ARGB_8888, true);
                        Bitmap qrBitmap;
                        // Reuses the code for a URL already seen, so scrolling back to a poster
                        // skips QR generation.
                        if (mCodeHashMap.containsKey(shareInfo.getUrl())) {
                            qrBitmap = mCodeHashMap.get(shareInfo.getUrl());
                        } else {
                            //build QR Code bitmap
                            int codeSize = 222;
                            qrBitmap = QRCodeUtil.createQRCodeBitmap(shareInfo.getUrl(), codeSize);
                            mCodeHashMap.put(shareInfo.getUrl(), qrBitmap);
                        }
                        // Without a QR code the poster view is left unchanged and only a warning
                        // is logged.
                        if (qrBitmap == null) {
                            Logger.w(TAG + "::build QRCode failed!");
                            return;
                        }
                        holder.vPoster.setImageBitmap(
                                BitmapUtils.compoundBitmap(bitmapBg, qrBitmap, 657, 1026));
                    }
                });

        //Poster text describle
        if (shareInfo.getExplain() != null) {

            // The caption is loaded only when the item has explain data; its width comes from that
            // data in dp, and its height is a fixed 65dp.
            ImageLoader.getInstance().load(shareInfo.getExplain().getIcon())
                    .resize(ScreenUtils.dp2Px(shareInfo.getExplain().getWidth()), ScreenUtils.dp2Px(65))
                    .into(holder.vPosterText);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be created before data arrives.
        return mShareInfoList == null ? 0 : mShareInfoList.size();
    }

    /**
     * Replaces the list reference itself and redraws every item; the QR cache is kept, so URLs
     * seen before reuse their codes.
     */
    public void setDatas(List<PcTypes.ShareInfo> shareInfoList) {
        mShareInfoList = shareInfoList;
        notifyDataSetChanged();
    }

    class PosterViewHolder extends RecyclerView.ViewHolder{


        private ViewGroup vRoot;
        private ImageView vPoster;
        private ImageView vPosterText;

        /**
         * Each holder forces the poster view to the shared computed size and centres its pivot.
         * Any scale applied to the view then happens around its middle.
         */
        public PosterViewHolder(@NonNull View itemView) {
            super(itemView);

            vRoot = itemView.findViewById(R.id.vRoot);
            vPoster = itemView.findViewById(R.id.vPoster);
            vPosterText = itemView.findViewById(R.id.vPosterText);

            //Update children params
            ViewGroup.LayoutParams params = vPoster.getLayoutParams();
            params.width = POSTER_WIDTH;
            params.height = POSTER_HEIGHT;
            vPoster.setPivotX(POSTER_WIDTH /2);
            vPoster.setPivotY(POSTER_HEIGHT/2);
        }
    }
}
