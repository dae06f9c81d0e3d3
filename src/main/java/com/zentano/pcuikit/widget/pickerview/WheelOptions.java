/*
 * Binds three WheelViews from the given layout to nested lists and keeps them in step. setPicker
 * stores the lists and refills the wheels top-down. updateOption2 refills level 2 and always goes
 * on to updateOption3, so a change cascades to every level below. With linkage, scrolling wheel 1
 * or wheel 2 starts that cascade. Without it, the lower wheels keep what setPicker, setRelated or
 * setCurrentItem last gave them. getCurrentItems returns raw wheel positions, hidden wheels
 * included.
 */
package com.zentano.pcuikit.widget.pickerview;

import android.view.View;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.widget.pickerview.wheel.OnWheelChangedListener;
import com.zentano.pcuikit.widget.pickerview.wheel.WheelView;
import com.zentano.pcuikit.widget.pickerview.wheel.adapters.ArrayWheelAdapter;

import java.util.List;

/**
 * Drives the three wheels (vOptions1..3) inside a picker view. With linkage, a related level shows
 * the list chosen by the wheel before it: level 2 the list at the level-1 position, level 3 the
 * one at the level-1 and level-2 positions. An unrelated level always shows the list at index 0.
 * A level without data is hidden.
 */
public class WheelOptions<T> {
    private final View view;
    private final WheelView wvOption1;
    private final WheelView wvOption2;
    private final WheelView wvOption3;
    /**
     * When false, the change listeners ignore scrolling, so lower wheels don't follow the ones
     * above.
     */
    private final boolean linkage;

    private List<T> mOptions1Items;
    private List<List<T>> mOptions2Items;
    private List<List<List<T>>> mOptions3Items;
    /**
     * related1 picks level 2 by the level-1 position. related2 picks level 3's outer list by the
     * level-1 position, and related3 its inner list by the level-2 position. Each false flag uses
     * index 0 instead.
     */
    private boolean related1 = true;
    private boolean related2 = true;
    private boolean related3 = true;

    public WheelOptions(View view, boolean linkage) {
        this.view = view;
        this.linkage = linkage;
        // The layout must hold WheelViews with ids vOptions1, vOptions2 and vOptions3.
        wvOption1 = view.findViewById(R.id.vOptions1);
        wvOption2 = view.findViewById(R.id.vOptions2);
        wvOption3 = view.findViewById(R.id.vOptions3);
        // Only wheels 1 and 2 get listeners, since no level depends on wheel 3.
        wvOption1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (WheelOptions.this.linkage) {
                    updateOption2();
                }
            }
        });
        wvOption2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (WheelOptions.this.linkage) {
                    updateOption3();
                }
            }
        });
    }

    public View getView() {
        return view;
    }

    /**
     * Level 1 is set directly and the lower levels follow from its position. A null list hides
     * that level's wheel.
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        mOptions1Items = options1Items;
        mOptions2Items = options2Items;
        mOptions3Items = options3Items;
        setItems(wvOption1, mOptions1Items);
        updateOption2();
    }

    public void setRelated(boolean related1, boolean related2, boolean related3) {
        this.related1 = related1;
        this.related2 = related2;
        this.related3 = related3;
        // Refills the lower levels now, so the new rules show without a scroll.
        updateOption2();
    }

    /**
     * option2 below 0 leaves level 2 at its first item.
     */
    public void setCurrentItem(int option1, int option2) {
        // Level 1 moves and level 2 is refilled before option2 is applied, because option2 indexes
        // the list chosen by option1. With related1, (2, 1) picks item 1 of mOptions2Items.get(2).
        wvOption1.setCurrentItem(option1);
        updateOption2();
        if (option2 >= 0) {
            wvOption2.setCurrentItem(option2);
            updateOption3();
        }
    }

    public int[] getCurrentItems() {
        return new int[]{wvOption1.getCurrentItem(), wvOption2.getCurrentItem(), wvOption3.getCurrentItem()};
    }

    private void updateOption2() {
        // An out-of-range position gives null through itemAt, which hides the wheel instead of
        // throwing.
        setItems(wvOption2, itemAt(mOptions2Items, related1 ? wvOption1.getCurrentItem() : 0));
        updateOption3();
    }

    private void updateOption3() {
        // Two lookups: the outer list by the level-1 position, the inner by the level-2 position.
        // With both flags set, positions (1, 3) show mOptions3Items.get(1).get(3).
        List<List<T>> outer = itemAt(mOptions3Items, related2 ? wvOption1.getCurrentItem() : 0);
        setItems(wvOption3, itemAt(outer, related3 ? wvOption2.getCurrentItem() : 0));
    }

    private static <E> E itemAt(List<E> list, int index) {
        // Null for a null list or any index outside 0..size-1, such as -1 or size.
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    private void setItems(WheelView wheel, List<T> items) {
        if (items == null) {
            // The adapter is cleared as well as hidden, so a wheel with no data keeps no list from
            // an earlier position.
            wheel.setViewAdapter(null);
            wheel.setVisibility(View.GONE);
            return;
        }
        wheel.setViewAdapter(new ArrayWheelAdapter<>(view.getContext(), items));
        wheel.setVisibility(View.VISIBLE);
    }
}
