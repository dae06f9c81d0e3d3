/*
 * Shows the activity_setup_text_data layout as a plain screen with no other logic.
 */
package com.zentano.sutang.skillaudit.textdata;

import android.os.Bundle;

import com.zentano.pcuikit.activity.BaseActivity;
import com.zentano.sutang.R;

public class SetupTextDataActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_text_data);
    }
}
