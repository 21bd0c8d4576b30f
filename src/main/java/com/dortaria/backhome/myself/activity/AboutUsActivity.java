/*
 * Shows a titled screen with the app's version name, from PhoneUtil, inserted into a formatted
 * string resource. The layout ID is supplied through getLayoutResId, and the version view is
 * looked up after super.onCreate returns.
 */
package com.dortaria.backhome.myself.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.lib.base.util.PhoneUtil;

public class AboutUsActivity extends BaseAppActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.setting_about_us));
        TextView versionTextView = (TextView) findViewById(R.id.tv_version);
        versionTextView.setText(getString(R.string.setting_about_us_current_version, PhoneUtil.getVersionName(this)));
    }
}
