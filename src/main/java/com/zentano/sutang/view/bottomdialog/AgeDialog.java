/*
 * A bottom dialog that lists ages in a vertical RecyclerView, with the caller's current age
 * highlighted and scrolled near the middle of the visible list. show(manager, tag, age) records
 * the age and its row before the dialog is shown. initData fills the list and scrolls, and the
 * adapter marks the checked row as selected. Picking a different row dismisses the dialog and
 * hands that age once to the Callback.
 */
package com.zentano.sutang.view.bottomdialog;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.adapter.BaseViewHolder;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.dialog.CommonBottomDialog;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.List;

public class AgeDialog extends CommonBottomDialog {


    private RecyclerView vAgeList;
    private BaseQuickAdapter<Integer, BaseViewHolder> mAdapter;
    private List<Integer> mDatas = new ArrayList<>();
    private int mStartAge = 18;
    /**
     * Exclusive bound, so the list holds ages 18 to 99.
     */
    private int mEndAge = 100;
    private int mCurrentAge = 20;

    /**
     * Row index of the current age, or -1 when none was given; an age outside 18 to 99 yields an
     * index that matches no row.
     */
    private int mCheckedPos = -1;
    /**
     * Number of rows shown above the current age after the initial scroll.
     */
    private int mMiddleAgeOffset = 4; // 处于中间位置的年龄偏移

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    private Callback mCallback;

    private LinearLayoutManager mLayoutManager;
    private ImageView vTopMask, vBottomMask;

    @Override
    protected void initView(View view) {
        super.initView(view);
        vTopMask = view.findViewById(R.id.vTopMask);
        vBottomMask = view.findViewById(R.id.vBottomMask);
        vAgeList = view.findViewById(R.id.vAgeList);
        mLayoutManager = new LinearLayoutManager(getContext());
        vAgeList.setLayoutManager(mLayoutManager);

        initAdapter();

        vAgeList.setAdapter(mAdapter);

        ImageLoader.getInstance().load(R.drawable.shape_gradient_dialog_top).into(vTopMask);
        ImageLoader.getInstance().load(R.drawable.shape_gradient_dialog_bottom).into(vBottomMask);
    }

    private void initAdapter() {
        mAdapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.item_age_bottom_dialog, mDatas) {
            @Override
            protected void convert(BaseViewHolder helper, Integer item, int position) {
                TextView vAge = helper.getView(R.id.vAge);
                vAge.setText(item + "");
                if (position == mCheckedPos) {
                    vAge.setSelected(true);
                } else {
                    vAge.setSelected(false);
                }
            }
        };
    }

    @Override
    protected void initListener(View view) {
        super.initListener(view);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(View view, int position, Integer item) {
                // Tapping the already checked age leaves the dialog open.
                if (position == mCheckedPos) {
                    return;
                }
                dismiss();
                if (mCallback != null) {
                    mCallback.onAgeSelected(mDatas.get(position));
                    // Cleared so the callback fires at most once until setCallback is called
                    // again.
                    mCallback = null;
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        for (int i = mStartAge; i < mEndAge; i++) {
            mDatas.add(i);
        }
        mAdapter.setNewData(mDatas);
        int offset = mMiddleAgeOffset + mStartAge;
        // Age 30 scrolls to position 30 - 22 = 8 (age 26), which leaves 30 four rows lower; ages
        // below 22 clamp to the top.
        int smoothPos = mCurrentAge - offset < 0 ? 0 : mCurrentAge - offset;
        vAgeList.scrollToPosition(smoothPos);
    }

    public void show(FragmentManager manager, String tag, int age) {
        // A zero or negative age keeps the default of 20 and leaves no row checked.
        if (age > 0) {
            mCurrentAge = age;
            mCheckedPos = mCurrentAge - mStartAge;
        }
        show(manager, tag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_age_dialog;
    }

    public interface Callback {
        void onAgeSelected(int age);
    }
}
