/*
 * Feeds a RecyclerView with a newest-first list of gift names, each shown as a shared text prefix
 * followed by the name in a highlight color. Callers push names with addGiftHistory and must send
 * their own insert notifications. A partial rebind with a Boolean payload only switches a row
 * between dimmed and full alpha, while any other rebind redraws the text and resets alpha.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pcrtc.R;

import java.util.ArrayList;
import java.util.List;

public class GiftHistoryAdapter extends RecyclerView.Adapter<GiftHistoryAdapter.CommentHolder> {
    /**
     * Full opacity for a row in its normal state; SHADOW_ALPHA is used instead when a row gets a
     * true Boolean payload.
     */
    public static final float NORMAL_ALPHA = 1.0f;
    public static final float SHADOW_ALPHA = 0.3f;
    private Context mContext;
    private List<String> mDatas;
    /**
     * One span built once from the highlight color and reapplied on every full bind.
     */
    private ForegroundColorSpan mGiftColorSpan;
    /**
     * Reassigned on every full bind and read only inside it.
     */
    private SpannableString mSpannableString;
    /**
     * Placed before each name and left uncolored; empty until setTextPrefix is called.
     */
    private String mTextPrefix = "";

    public GiftHistoryAdapter(@NonNull Context context) {
        this.mContext = context;
        mDatas = new ArrayList<>();
        mGiftColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.sutang_color_4));
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_gift_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CommentHolder holder, int position, @NonNull List<Object> payloads) {
        // Only the first payload is examined; no payload, or a payload that is not a Boolean,
        // falls back to the full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Object payload = payloads.get(0);
            if (payload instanceof Boolean) {
                if ((Boolean) payload) {
                    holder.contentView.setAlpha(SHADOW_ALPHA);
                } else {
                    holder.contentView.setAlpha(NORMAL_ALPHA);
                }
            } else {
                onBindViewHolder(holder, position);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CommentHolder holder, final int position) {
        holder.contentView.setAlpha(NORMAL_ALPHA);
        mSpannableString = new SpannableString(mTextPrefix + mDatas.get(position));
        // The span runs from the end of the prefix to the end of the string, so only the gift name
        // is colored; for example, a 5-character prefix with a 4-character name colors offsets 5
        // to 9.
        mSpannableString.setSpan(mGiftColorSpan, mTextPrefix.length(), mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.contentView.setText(mSpannableString);
    }

    @Override
    public int getItemCount() {
        return null == mDatas ? 0 : mDatas.size();
    }

    public synchronized void addGiftHistory(@NonNull String gift) {
        // Inserting at index 0 keeps the newest gift first. No notify call happens here, so the
        // caller must follow with notifyItemInserted(0).
        mDatas.add(0, gift);
    }

    class CommentHolder extends RecyclerView.ViewHolder {
        TextView contentView;

        public CommentHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.vContent);
        }
    }

    public void setTextPrefix(String textPrefix) {
        this.mTextPrefix = textPrefix;
        // A full refresh is needed because the prefix is part of every row's text.
        notifyDataSetChanged();
    }
}
