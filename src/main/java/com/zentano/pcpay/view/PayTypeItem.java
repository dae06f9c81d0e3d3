/*
 * Selectable row with a payment icon, an optional title and a choice marker, configured from XML
 * attributes. Every constructor goes through init, which inflates the row layout and applies the
 * attributes. Tapping the row checks it, and a listener hears each change to checked. A checked
 * row stays checked when tapped, so clearing it is up to the caller through setChecked(false).
 */
package com.zentano.pcpay.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentano.pcpay.R;

public class PayTypeItem extends RelativeLayout implements View.OnClickListener{

    private View mView;
    private ImageView vPayIcon, vPayChoice;
    private TextView vPayTypeName;
    private boolean mChecked = false;

    public PayTypeItem(Context context) {
        super(context);
        init(context, null);
    }

    public PayTypeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PayTypeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflates into this view itself, so the layout's children become the views looked up
        // below.
        mView = View.inflate(context, R.layout.layout_pay_type_item, this);
        vPayIcon = mView.findViewById(R.id.vPayIcon);
        vPayTypeName = mView.findViewById(R.id.vPayTypeName);
        vPayChoice = mView.findViewById(R.id.vPayChoice);

        // Attributes absent from the XML fall back to the defaults passed to each getter. With
        // attrs null, as from the one-argument constructor, every value comes from those defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PayTypeItem);
        if (typedArray != null) {

            //图标
            int iconResId = typedArray.getResourceId(R.styleable.PayTypeItem_icon_res, R.drawable.common_btn_zhifubao);
            if(iconResId > 0){
                vPayIcon.setImageResource(iconResId);
            }

            //文字颜色
            int titleColor = typedArray.getColor(R.styleable.PayTypeItem_title_color,  getResources().getColor(R.color.sutang_color_1_80));
            vPayTypeName.setTextColor(titleColor);

            //文字
            String title = typedArray.getString(R.styleable.PayTypeItem_title);
            // An empty or missing title hides the text view rather than leaving a blank gap.
            if(!TextUtils.isEmpty(title)){
                vPayTypeName.setVisibility(VISIBLE);
                vPayTypeName.setText(title);
            }else{
                vPayTypeName.setVisibility(GONE);
            }

            //状态图标
            int checkedIconResId = typedArray.getResourceId(R.styleable.PayTypeItem_checked_icon_res, R.drawable.selector_pay_choose_bg);
            vPayChoice.setImageResource(checkedIconResId);

            //选中状态
            mChecked = typedArray.getBoolean(R.styleable.PayTypeItem_checked, false);
            vPayChoice.setSelected(mChecked);
            typedArray.recycle();
        }

        setOnClickListener(this);
    }


    public void setChecked(boolean checked) {
        // Returning early when the state is unchanged keeps repeated taps on an already checked
        // row from firing the listener again.
        if(mChecked == checked){
            return;
        }

        mChecked = checked;
        vPayChoice.setSelected(checked);
        // Only a change to checked notifies the listener; unchecking is silent.
        if(null != mListener && mChecked){
            mListener.selected();
        }
    }

    public void setPayTypeName(String name){
        vPayTypeName.setText(name);
    }

    @Override
    public void onClick(View view) {
        setChecked(true);
    }

    private SelectStateListener mListener;
    public void setListener(SelectStateListener listener){
        this.mListener = listener;
    }

    public interface SelectStateListener{
        void selected();
    }

}
