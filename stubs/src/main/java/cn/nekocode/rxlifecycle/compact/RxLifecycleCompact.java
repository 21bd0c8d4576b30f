// Stand-in for nekocode RxLifecycle 2.0 (cn.nekocode.rxlifecycle.compact): the same binding as RxLifecycle for support
// library hosts (android.support.v4.app.Fragment / FragmentManager), through a headless BindingSupportFragment.
package cn.nekocode.rxlifecycle.compact;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

import cn.nekocode.rxlifecycle.LifecycleEvent;
import cn.nekocode.rxlifecycle.RxLifecycle;
import io.reactivex.Observable;

public class RxLifecycleCompact {

    private static final String FRAGMENT_TAG = "_BINDING_FRAGMENT_";
    /** Fragments whose add transaction is committed but not yet run, so findFragmentByTag cannot see them. */
    private static final Map<FragmentManager, BindingSupportFragment> PENDING = new WeakHashMap<>();

    public static RxLifecycle bind(Fragment fragment) {
        return bind(fragment.getChildFragmentManager());
    }

    public static RxLifecycle bind(FragmentManager fragmentManager) {
        if (fragmentManager.isDestroyed()) {
            // The host's lifecycle is already over: every event counts as reached.
            return RxLifecycle.bind(Observable.fromArray(LifecycleEvent.values()));
        }
        BindingSupportFragment fragment = (BindingSupportFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PENDING.get(fragmentManager);
        }
        if (fragment == null) {
            fragment = new BindingSupportFragment();
            PENDING.put(fragmentManager, fragment);
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        return RxLifecycle.bind(fragment.getLifecycleBehavior());
    }

    static void onAttached(FragmentManager fragmentManager) {
        PENDING.remove(fragmentManager);
    }
}
