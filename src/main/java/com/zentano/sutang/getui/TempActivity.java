/*
 * Forwards each launch or new intent to SplashActivity, after copying its openView and schemeUri
 * extras into HomeActivity's static fields and clearing CustomApplication.forceKill.
 */
package com.zentano.sutang.getui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pclogger.Logger;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.splash.SplashActivity;

public class TempActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        CustomApplication.forceKill = false;
        super.onCreate(savedInstanceState);
        mStartActivity(SplashActivity.class, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CustomApplication.forceKill = false;
        super.onNewIntent(intent);
        mStartActivity(SplashActivity.class, intent);
    }

    /**
     * @param claz 要启动的页面
     *             描述	  记录 openView 和 schemeUri 后启动页面
     */
    private void mStartActivity(Class claz, Intent intent) {
        // openView defaults to 1 when the extra is absent, and schemeUri becomes null.
        HomeActivity.openView = intent.getIntExtra("openView", 1);
        HomeActivity.schemeUri = intent.getStringExtra("schemeUri");
        Logger.i("TempActivity" + " start activity   " + claz + "      , openView = " + HomeActivity.openView + " , schemeUri = " + HomeActivity.schemeUri);
        // The started intent carries no extras, so the two values reach later screens only through
        // those static fields.
        startActivity(new Intent(this, claz));
    }
}
