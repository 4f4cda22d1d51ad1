package com.selvovo.hwmonitorpro;

import android.os.Bundle;

import unnamed.BaseActivity;

/**
 * Shows RightFragment: the sensors of the selected device, titled with its name and address.
 */
public class RightActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout: RightFragment's toolbar takes the title when it becomes the
        // action bar.
        setTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.activity_right);
    }
}
