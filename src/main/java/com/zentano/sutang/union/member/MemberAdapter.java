/*
 * Binds union members to rows showing an avatar, the display name and, for a pending invitation
 * (state 2), a waiting label and a revoke button. Row taps go through the base adapter's item
 * listener, while revoke taps go to the Callback registered with setCallback. After a revoke
 * succeeds, the activity calls removeItem to drop the matching row.
 */
package com.zentano.sutang.union.member;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UnionMemberEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;

import java.util.List;

/**
 * 成员列表适配器
 */
public class MemberAdapter extends BaseQuickAdapter<UnionMemberEntity, MemberAdapter.ViewHolder> {

    /**
     * Holds the four row views, looked up once when the row is created and reused each time it is
     * bound.
     */
    class ViewHolder extends BaseViewHolder {
        ImageView avatarView;               // 头像
        TextView nicknameView;              // 昵称
        TextView waitConfirmView;           // 待确认
        TextView revokeView;            // 撤销


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.vAvatar);
            nicknameView = itemView.findViewById(R.id.vNickname);
            revokeView = itemView.findViewById(R.id.vRevoke);
            waitConfirmView = itemView.findViewById(R.id.vWaitConfirm);
        }
    }


    /**
     * Null until setCallback is called; revoke taps made before then do nothing.
     */
    private Callback mCallback;

    public MemberAdapter(@Nullable List<UnionMemberEntity> data) {
        super(R.layout.item_union_member, data);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Rows are recycled, so every branch sets the image, text, both visibilities and the revoke
     * listener, or a previous member's state would still show.
     */
    @Override
    protected void convert(ViewHolder helper, final UnionMemberEntity item, final int position) {
        // Rows without a user are cleared, and their revoke click is not wired.
        if (item.userEntity == null){
            // Through the loader, so a load still running for the row's previous member is replaced.
            ImageLoader.getInstance().load(R.drawable.common_avatar_placeholder).into(helper.avatarView);
            helper.nicknameView.setText("");
            helper.revokeView.setVisibility(View.GONE);
            helper.waitConfirmView.setVisibility(View.GONE);
            helper.revokeView.setOnClickListener(null);
            return;
        }
        // The avatar is resized to a 40 dp square converted to pixels, and the placeholder is
        // shown both while it loads and when loading fails.
        ImageLoader.getInstance().load(item.userEntity.avatar)
                .placeholder(R.drawable.common_avatar_placeholder)
                .error(R.drawable.common_avatar_placeholder)
                .resize(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40))
                .into(helper.avatarView);
        helper.nicknameView.setText(item.userEntity.getDisplayName());
        // 邀请待确认时显示撤销入口
        if (item.state == 2){
            helper.revokeView.setVisibility(View.VISIBLE);
            helper.waitConfirmView.setVisibility(View.VISIBLE);
        }else{
            helper.revokeView.setVisibility(View.GONE);
            helper.waitConfirmView.setVisibility(View.GONE);
        }

        // 撤销点击
        helper.revokeView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCallback != null) {
                    // item and position are captured when the row is bound; the activity's
                    // callback uses only the user.
                    mCallback.onRevokeClick(item.userEntity, position);
                }
            }
        });
    }

    /**
     * Scans rows in order, skipping rows without a user, and removes only the first whose user id
     * matches before stopping. If none match, the list is left unchanged.
     */
    public void removeItem(long sellerId){
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).userEntity != null && mDatas.get(i).userEntity.userId == sellerId){
                remove(i);
                break;
            }
        }
    }


    /**
     * Implemented by the activity to forward a revoke tap to the presenter.
     */
    public interface Callback {
        void onRevokeClick(UserEntity userEntity, int pos);
    }
}
