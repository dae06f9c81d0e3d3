/*
 * Dialog-style activity that only hosts FastRechargeFragment2, giving it the launch extras as
 * arguments and passing activity results on to it. startActivity opens it directly with no
 * transition animation, while newIntent returns the intent for the caller to start.
 */
package com.zentano.pcpay.fastrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.activity.BaseDialogActivity;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;

/**
 * Dialog-style host, 471 dp tall, holding FastRechargeFragment2. Both factory methods build
 * intents that open this activity.
 */
public class FastRechargeActivity2 extends BaseDialogActivity {

    private Fragment mFragment;

    public static void startActivity(@NonNull Activity context, boolean successOpenResultPage, int coinsType){
        Intent intent = new Intent(context, FastRechargeActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, successOpenResultPage);
        intent.putExtras(bundle);
        // The coins type rides as a plain extra outside the bundle; getExtras still returns it, so
        // the fragment sees it too.
        intent.putExtra("coins_type", coinsType);
        context.startActivity(intent);
        context.overridePendingTransition(0,0);
    }

    public static Intent newIntent(@NonNull Activity context, boolean successOpenResultPage, int coinsType) {
        Intent intent = new Intent(context, FastRechargeActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, successOpenResultPage);
        intent.putExtras(bundle);
        intent.putExtra("coins_type", coinsType);
        context.overridePendingTransition(0,0);
        return intent;
    }

    @Override
    public int getContentHeight() {
        return ScreenUtils.dp2Px(471);
    }

    @Override
    public Fragment initFragment() {
        mFragment = new FastRechargeFragment2();
        // The fragment's arguments are the full launch extras: the result-page flag and
        // coins_type.
        mFragment.setArguments(getIntent().getExtras());
        return mFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a restore initFragment is not called; the restored fragment is taken instead.
        if (mFragment == null) {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.vContentLayout);
        }
        // Forwarding here lets the fragment handle pay results even though the activity received
        // them.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }
}
