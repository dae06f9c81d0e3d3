/*
 * Shows a confirmation screen after a submission. It hides the header, loads a success image into
 * the top view, and leaves through the finish button because back presses and swipe-back are
 * disabled. The static start method launches it from a given Context.
 */
package com.zentano.sutang.skillaudit.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

public class SubmitSuccessActivity extends BaseUiActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, SubmitSuccessActivity.class));
    }

    private ImageView vImgTop;
    private TextView vFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off so the screen cannot be dismissed by a gesture.
        setSwipeBackEnable(false);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vImgTop = (ImageView) findViewById(R.id.vImgTop);
        vFinish = (TextView) findViewById(R.id.vFinish);
        ImageLoader.getInstance()
                .load(R.drawable.apply_seller_success)
                .into(vImgTop);

    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The finish button closes the screen through exitActivity.
                exitActivity();
            }
        });
    }

    /**
     * Empty override that skips super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_submit_success;
    }
}
