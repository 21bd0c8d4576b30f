/*
 * Shows one function item's web page in a WebViewFragment, with its name and price and an open
 * button that leads to PayActivity for a given baby. start packs the item, baby id and baby name
 * into the Intent. onCreate checks all three before calling super and keeps the id and name
 * together as a Pair. It then builds the views, wires the click and fills the text, in that order.
 */
package com.dortaria.backhome.myself.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.common.web.WebViewEventListener;
import com.dortaria.backhome.common.web.WebViewFragment;
import com.dortaria.backhome.myself.api.result.FunctionItem;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

public class FunctionDetailsActivity extends BaseAppFragmentActivity implements WebViewEventListener {

    private TextView nameView;
    private TextView priceView;
    private Button openButton;

    private FunctionItem item;
    private Pair<Integer, String> babyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read and checked before super.onCreate, so a missing or invalid extra
        // throws before the base class runs.
        item = getIntent().getParcelableExtra("bean");
        if (item == null) {
            throw new IllegalArgumentException("bean cannot be null");
        }

        Intent intent = getIntent();
        int id = intent.getIntExtra("baby_id", 0);
        // Ids of zero or below are refused. 0 is also what getIntExtra returns when "baby_id" is
        // absent, so a missing id fails here too.
        if (id <= 0) {
            throw new IllegalArgumentException("babyId cannot is illegal");
        }

        String name = intent.getStringExtra("baby_name");
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("babyName cannot be null or empty");
        }

        babyInfo = Pair.create(id, name);

        super.onCreate(savedInstanceState);

        initViews();

        bindClick();

        bindData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_function_details));

        // The fragment is looked up first so that, when the fragment manager has restored one
        // after recreation, a second copy is not added. A new one is built from item.url only when
        // none is found.
        WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (webViewFragment == null) {
            webViewFragment = WebViewFragment.newInstance(item.url, true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, webViewFragment)
                    .commitAllowingStateLoss();
        }
        // The listener is set in both cases, so a restored fragment also reports to this activity
        // instance.
        webViewFragment.setWebViewEventListener(this);

        nameView = findViewById(R.id.tv_function_name);
        priceView = findViewById(R.id.tv_function_price);
        openButton = findViewById(R.id.btn_function_open);
    }

    private void bindClick() {
        openButton.setOnClickListener(this);
    }

    private void bindData() {
        nameView.setText(item.name);
        priceView.setText(item.price_str);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_function_open) {
            // p_id is sent as a String. The baby id and name come from the Pair checked in
            // onCreate.
            PayActivity.start(this, String.valueOf(item.p_id), babyInfo.first, babyInfo.second);
        } else {
            // Ids other than the open button are passed to the base class handler.
            super.onClick(v);
        }
    }

    /**
     * These keys must match the ones onCreate reads and checks, or the new activity throws.
     */
    public static void start(Context context, FunctionItem item, int babyId, String babyName) {
        Intent intent = new Intent(context, FunctionDetailsActivity.class);
        intent.putExtra("bean", item);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("baby_name", babyName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_function_details;
    }
}
