/*
 * Shows the available service categories as swipeable pages under a tab strip. onCreate binds the
 * tab and pager views and then requests the category list. When the list arrives, each category
 * becomes one ServiceFragment keyed by its class_id, and a pager adapter is built over those
 * fragments. The services and fragments lists are filled in the same order, so one position names
 * the same category in both, and this is how the tab titles are found.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.ServiceTypeResponse;
import com.dortaria.backhome.myself.fragment.ServiceFragment;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MoreServicesActivity extends BaseAppFragmentActivity {

    private static final String TAG = "MoreServicesActivity";

    private TabLayout                    tabLayout;
    private ViewPager                    viewPager;

    /**
     * These are parallel lists: fragments.get(i) shows the category at services.get(i). The shown
     * code only ever adds to them.
     */
    private final List<ServiceFragment> fragments = new ArrayList<>();
    private final List<ServiceTypeResponse.DataBean> services = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        loadServices();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_more_services;
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_more_services));
        tabLayout = findViewById(R.id.tab_services);
        viewPager = findViewById(R.id.view_pager);
    }

    @SuppressLint("CheckResult")
    private void loadServices() {
        LoadDialog.show(MoreServicesActivity.this);
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .getServiceTypes(1, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(response -> {
                    // A null list from the handler becomes an empty one, so the subscriber can add
                    // it without a null check. An empty result then leaves the pager without an
                    // adapter.
                    List<ServiceTypeResponse.DataBean> list = ResponseHandler.handleResponse(response);
                    return list == null ? new ArrayList<ServiceTypeResponse.DataBean>(0) : list;
                })
                .subscribe(list -> {
                    // The data is stored before setupPager runs, because setupPager reads services
                    // to create one fragment per category.
                    services.addAll(list);
                    setupPager();
                    LoadDialog.dismiss();
                }, throwable -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    private void setupPager() {
        if (!services.isEmpty()) {
            for (ServiceTypeResponse.DataBean dataBean : services) {
                fragments.add(ServiceFragment.newInstance(dataBean.class_id));
            }
        }
        // With no categories no adapter is set, so the pager and the tab strip show nothing.
        if (!fragments.isEmpty()) {
            FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles come from services at the same index the adapter uses for fragments.
                    // setupWithViewPager below reads these titles to create one tab per page.
                    return services.get(position).name;
                }
            };
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    private void initListeners() {

    }
}
