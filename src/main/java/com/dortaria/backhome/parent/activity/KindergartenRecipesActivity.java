/*
 * Shows a kindergarten menu in two tabs, this week and next week, each one a
 * KindergartenRecipesFragment. onCreate checks the role and baby id extras before anything else,
 * builds the tab titles and pager, then creates both fragments once and hands them to the pager
 * adapter. The fragments and titles are parallel two-slot arrays, so the tab at index i shows
 * titles[i] over fragments[i].
 */
package com.dortaria.backhome.parent.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.parent.fragment.KindergartenRecipesFragment;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

/**
 * 类描述：园区食谱
 */

public class KindergartenRecipesActivity extends BaseAppFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_kindergarten_recipes;
    }

    private String babyId;
    private String role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        babyId = getIntent().getStringExtra("baby_id");
        role = getIntent().getStringExtra("role");
        // Role checks run in order: an empty role throws a NullPointerException, and any value
        // other than "parent" or "teacher" throws an IllegalArgumentException.
        if(TextUtils.isEmpty(role)){
            throw new NullPointerException("role cannot be null or empty");
        }
        if(!TextUtils.equals(role, "parent")&&!TextUtils.equals(role,"teacher")){
            throw new IllegalArgumentException("role must be ROLE_PARENT or ROLE_TEACHER");
        }
        // Only the parent role needs a baby id; a teacher may launch with a null or empty one.
        if(TextUtils.equals(role, "parent")&&TextUtils.isEmpty(babyId)){
            throw new NullPointerException("babyId cannot be null or empty when role is ROLE_PARENT");
        }
        super.onCreate(savedInstanceState);
        initView();
        initPager();
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private final KindergartenRecipesFragment[] fragments=new KindergartenRecipesFragment[2];
    private final String[] titles=new String[2];

    private void initView() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.kindergarten_recipes));
        tabLayout =findViewById(R.id.tab_recipes);
        viewPager=findViewById(R.id.view_pager);
        // titles.length is 2 here, so both week pages stay attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(titles.length);
        titles[0]=getString(R.string.kindergarten_recipes_this_week);
        titles[1]=getString(R.string.kindergarten_recipes_next_week);
    }

    private void initPager() {
        // The two fragments differ only in the period key "this" or "next"; both get the same role
        // and baby id.
        fragments[0]=KindergartenRecipesFragment.newInstance(role, "this",babyId);
        fragments[1]=KindergartenRecipesFragment.newInstance(role, "next",babyId);
        FragmentStatePagerAdapter fragmentStatePagerAdapter=new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the instance already built for that slot instead of creating a new
                // fragment on each call.
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        viewPager.setAdapter(fragmentStatePagerAdapter);
        // The tabs are generated from the adapter, taking their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    public static void launch(Context context, @DynamicParamConfig.RoleType String role,String babyId) {
        Intent intent = new Intent(context, KindergartenRecipesActivity.class);
        // Applies the same parent-needs-baby-id rule at the caller, failing with an
        // IllegalArgumentException before any intent is started.
        if(TextUtils.equals(role,"parent")&&TextUtils.isEmpty(babyId)){
            throw new IllegalArgumentException("babyId cannot be null when role is ROLE_PARENT");
        }
        intent.putExtra("role", role);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }
}
