/*
 * Base fragment that reports each page's start and end to Umeng analytics under its runtime simple
 * class name, so every subclass counts as its own page. It also offers a short-toast helper that
 * catches any exception and prints it.
 */
package com.dortaria.backhome.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    protected void showShortToast(String string) {
        try {
            Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
