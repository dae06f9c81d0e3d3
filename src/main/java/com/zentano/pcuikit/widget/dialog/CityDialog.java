/*
 * Shows a bottom picker of up to three linked wheels built from nested lists. A nested Builder
 * stores the listeners in a PickerOptions. Callers create the dialog through the Builder, pass the
 * lists to setDatas, optionally call setRelated, then call show with the texts to preselect. All
 * of this must happen before the view is built, because initView reads the lists and the
 * preselection once, while the base class inflates the layout. On OK the wheel positions are
 * mapped back to items and handed to the submit listener, with null for each level that has no
 * data.
 */
package com.zentano.pcuikit.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.pickerview.PickerOptions;
import com.zentano.pcuikit.widget.pickerview.WheelOptions;
import com.zentano.pcuikit.widget.pickerview.listener.OnNoDataListener;
import com.zentano.pcuikit.widget.pickerview.listener.OnSelectedListener;
import com.zentano.pcuikit.widget.pickerview.listener.OnSubmitListener;
import com.zentano.pcuikit.widget.pickerview.wheel.adapters.IPickerViewData;

import java.util.List;

public class CityDialog<T extends IPickerViewData> extends CommonBottomDialog {
    private static final String BUNDLE_OPTIONS = "BUNDLE_OPTIONS";
    /**
     * Nested data for the three wheels. Which inner list of levels 2 and 3 gets read depends on
     * the mRelated flags, as traced in initView and in the OK handler.
     */
    private List<T> mOptions1Items;
    private List<List<T>> mOptions2Items;
    private List<List<List<T>>> mOptions3Items;
    /**
     * mRelated1 picks the level-2 list by the level-1 wheel position. mRelated2 and mRelated3 pick
     * the level-3 list's outer and middle index by the level-1 and level-2 positions. A false flag
     * makes that index 0 instead. The same flags also go to WheelOptions.setRelated.
     */
    private boolean mRelated1 = true;
    private boolean mRelated2 = true;
    private boolean mRelated3 = true;
    private PickerOptions mPickerOptions;
    private OnNoDataListener mOnNoDataListener;
    /**
     * Preselection texts saved by show. initView matches them by substring against the item texts.
     */
    private String mCurrentOption1;
    private String mCurrentOption2;

    private ImageView vTopMask;
    private ImageView vBottomMask;
    private TextView vCancel;
    private TextView vOk;
    private View vPickerView;
    private WheelOptions<T> mWheelOptions;

    private void setOption(PickerOptions pickerOptions) {
        mPickerOptions = pickerOptions;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_city_dialog;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        vTopMask = view.findViewById(R.id.vTopMask);
        vBottomMask = view.findViewById(R.id.vBottomMask);
        vCancel = view.findViewById(R.id.vCancel);
        vOk = view.findViewById(R.id.vOk);
        vPickerView = view.findViewById(R.id.vPickerView);

        // The wheels are filled before the preselection below, which indexes into the same lists.
        mWheelOptions = new WheelOptions<>(vPickerView, true);
        mWheelOptions.setPicker(mOptions1Items, mOptions2Items, mOptions3Items);//添加数据
        mWheelOptions.setRelated(mRelated1, mRelated2, mRelated3);//联动
        // Level 1 is preselected with the first non-null item whose text is contained in
        // mCurrentOption1, and the earliest match wins. For example, a saved text "Hubei Province"
        // and an item "Hubei" at index 3 give selectedOption1 = 3.
        if (null != mOptions1Items && !TextUtils.isEmpty(mCurrentOption1)) {
            int selectedOption1 = -1;
            for (int i = 0; i < mOptions1Items.size(); i++) {
                if (mOptions1Items.get(i) == null) {
                    continue;
                }

                if (mCurrentOption1.contains(mOptions1Items.get(i).getPickerViewText())) {
                    selectedOption1 = i;
                    break;
                }
            }

            if (selectedOption1 >= 0) {
                int selectedOption2 = -1;
                // Level 2 is searched in the inner list chosen the same way the wheels link it:
                // the list at the level-1 index when mRelated1 is true, otherwise list 0.
                int option2Index = mRelated1 ? selectedOption1 : 0;
                if (!TextUtils.isEmpty(mCurrentOption2)
                        && null != mOptions2Items
                        && mOptions2Items.size() > 0
                        && null != mOptions2Items.get(option2Index)
                        && mOptions2Items.get(option2Index).size() > 0) {
                    for (int i = 0; i < mOptions2Items.get(option2Index).size(); i++) {
                        if (mCurrentOption2.contains(mOptions2Items.get(option2Index).get(i).getPickerViewText())) {
                            selectedOption2 = i;
                            break;
                        }
                    }
                }

                // If level 1 matched but level 2 did not, selectedOption2 stays -1 and is passed
                // on as is. When level 1 has no match, no preselection is made at all.
                mWheelOptions.setCurrentItem(selectedOption1, selectedOption2);
            }
        }


        ImageLoader.getInstance().load(R.drawable.shape_gradient_dialog_top).into(vTopMask);
        ImageLoader.getInstance().load(R.drawable.shape_gradient_dialog_bottom).into(vBottomMask);
    }

    @Override
    protected void initListener(View view) {
        super.initListener(view);

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog is dismissed before the result is built, but the wheel positions are
                // still read from mWheelOptions afterwards. Nothing is reported when no submit
                // listener was set.
                dismiss();
                if (mPickerOptions != null && mPickerOptions.mOnSubmitListener != null) {
                    // Holds the three wheel positions. For example, {2, 1, 0} with all flags true
                    // yields mOptions1Items[2], mOptions2Items[2][1] and mOptions3Items[2][1][0].
                    int[] currentItems = mWheelOptions.getCurrentItems();
                    boolean[] noDatas = { false, false, false };

                    if (mOptions1Items == null) {
                        noDatas[0] = true;
                    }

                    // A level counts as having no data when its outer list is null or the inner
                    // list chosen by the linkage flags is null (or, for level 2, empty). That
                    // level is then reported as null.
                    if (mOptions2Items == null || mOptions2Items.get(mRelated1 ? currentItems[0] : 0) == null
                            || mOptions2Items.get(mRelated1 ? currentItems[0] : 0).isEmpty()) {
                        noDatas[1] = true;
                    }

                    if (mOptions3Items == null || mOptions3Items.get(mRelated2 ? currentItems[0] : 0) == null || mOptions3Items.get(mRelated2 ? currentItems[0] : 0).get(mRelated3 ? currentItems[1] : 0) == null) {
                        noDatas[2] = true;
                    }

                    // Each argument reuses the index choice of the checks above, so a level marked
                    // in noDatas is passed as null without being indexed.
                    mPickerOptions.mOnSubmitListener.onSubmit(noDatas[0] ? null : mOptions1Items.get(currentItems[0]), noDatas[1] ? null : mOptions2Items.get(mRelated1 ? currentItems[0] : 0).get(currentItems[1]), noDatas[2] ? null : mOptions3Items.get(mRelated2 ? currentItems[0] : 0).get(mRelated3 ? currentItems[1] : 0).get(currentItems[2]));
                }
            }
        });
    }

    public void setCurrentItem(String item1, String item2, boolean useItemsPosition) {

    }

    public void setDatas(List<T> options1Items) {
        setDatas(options1Items, null, null);
    }

    public void setDatas(List<T> options1Items, List<List<T>> options2Items) {
        setDatas(options1Items, options2Items, null);
    }

    public void setDatas(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.mOptions1Items = options1Items;
        this.mOptions2Items = options2Items;
        this.mOptions3Items = options3Items;
    }

    public void setRelated(boolean related1, boolean related2, boolean related3) {
        mRelated1 = related1;
        mRelated2 = related2;
        mRelated3 = related3;
    }

    public void show(FragmentManager fragmentManager, String tag, String currentOption1, String currentOption2) {
        // A repeat call with the manager that last showed this dialog returns at once. The manager
        // is recorded only after super.show succeeds, so a failed show can be retried with it.
        if (fragmentManager == this.fragmentManager) {    //不继续执行
            return;
        }
        // With no level-1 data the dialog is not shown, and the Builder's no-data listener is told
        // instead.
        if (mOptions1Items == null || mOptions1Items.size() == 0) {
            if (mPickerOptions != null && mPickerOptions.mOnNoDataListener != null) {
                mPickerOptions.mOnNoDataListener.onNoData();
            }
            return;
        }

        // The second preselection text is kept only when the first is present too. Empty arguments
        // leave any texts saved by an earlier call in place.
        if (!TextUtils.isEmpty(currentOption1)) {
            mCurrentOption1 = currentOption1;
            if (!TextUtils.isEmpty(currentOption2))
                mCurrentOption2 = currentOption2;
        }

        if (fragmentManager != null) {
            // A failure from showing is caught and logged, which leaves this.fragmentManager
            // unchanged.
            try {
                super.show(fragmentManager, tag);
                this.fragmentManager = fragmentManager;
            } catch (Throwable e) {
                Logger.e("show tag " + tag + "  , exception = " + e.toString());
            }
        }
    }

    /**
     * True once setDatas has supplied a non-empty level-1 list, which is the same condition show
     * requires.
     */
    public boolean loadedData() {
        return mOptions1Items != null && mOptions1Items.size() > 0;
    }

    private void setOnNoDataListener(OnNoDataListener onNoDataListener) {
        mOnNoDataListener = onNoDataListener;
    }

    public static class Builder {
        private PickerOptions mPickerOptions;

        public Builder(Context context) {
            mPickerOptions = new PickerOptions(1);
            this.mPickerOptions.mContext = context;
        }

        public Builder setSelectedListener(OnSelectedListener onSelectListener) {
            this.mPickerOptions.mOnelectListener = onSelectListener;
            return this;
        }

        /**
         * This type parameter is separate from the dialog's T. The listener receives the three
         * items the OK handler passes, each possibly null.
         */
        public <T> Builder setSubmitListener(OnSubmitListener<T> onSubmitListener) {
            this.mPickerOptions.mOnSubmitListener = onSubmitListener;
            return this;
        }

        public Builder setNoDataListener(OnNoDataListener onNoDataListener) {
            this.mPickerOptions.mOnNoDataListener = onNoDataListener;
            return this;
        }

        /**
         * Only the options are passed on. Data, linkage and preselection are set on the returned
         * dialog itself.
         */
        public <T extends IPickerViewData> CityDialog<T> create() {
            CityDialog<T> dialog = new CityDialog<>();
            dialog.setOption(this.mPickerOptions);
            return dialog;
        }

    }
}
