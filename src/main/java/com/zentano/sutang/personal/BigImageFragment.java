/*
 * Shows one full-size image. setUrl stores the address, and loadData later parses it and hands it
 * to the BigImageView found in initContentView. onDestroy cancels the view's work.
 */
package com.zentano.sutang.personal;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.widget.bigimage.view.BigImageView;
import com.zentano.sutang.R;

public class BigImageFragment extends BaseUiFragment {
    private BigImageView vImage;
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vImage = view.findViewById(R.id.vImage);
    }

    @Override
    protected void loadData() {
        try {
            // A null or empty URL leaves the view blank. Any throwable from parsing or showing the
            // image is logged and not rethrown.
            if (!TextUtils.isEmpty(url)) {
                vImage.showImage(Uri.parse(url));
            }
        } catch (Throwable e) {
            Logger.e("PersonalAdapter bindBigImageHolder load image exception = " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // vImage stays null if initContentView never ran.
        if (vImage != null) {
            vImage.cancel();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_bigimage_view;
    }
}
