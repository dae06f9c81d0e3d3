/*
 * Lists lines of detail text in a RecyclerView, one TextView row per string. setDetailList swaps
 * the whole list and redraws every row, and the row count follows the list's size.
 */
package com.zentano.sutang.personal;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.sutang.R;

import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.TextHolder> {
    private List<String> detailList;

    @NonNull
    @Override
    public TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout_ attributes of the row's root, so the row
        // gets the RecyclerView's default layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_text, null, false);
        return new TextHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TextHolder holder, int position) {
        // A position past the end of the list is skipped, which leaves the reused holder's earlier
        // text in place.
        if (detailList == null || detailList.isEmpty() || position >= detailList.size()) {
            return;
        }
        holder.vDetailText.setText(detailList.get(position));
    }

    class TextHolder extends RecyclerView.ViewHolder {
        public TextView vDetailText;

        public TextHolder(@NonNull View itemView) {
            super(itemView);
            vDetailText = itemView.findViewById(R.id.vDetailText);
        }
    }

    public void setDetailList(List<String> detailList) {
        // The caller's list object is kept as is, so later edits to it show only after another
        // notify call.
        this.detailList = detailList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (detailList != null) {
            return detailList.size();
        }
        return 0;
    }
}
