// Stand-in for nekocode RxLifecycle 2.0 (cn.nekocode.rxlifecycle): binds an Observable to the lifecycle of an Activity /
// android.app.Fragment / android.app.FragmentManager through a headless BindingFragment; disposeObservableWhen(event)
// ends the stream (takeUntil) when the host reaches that event, or at once if it already has.
package cn.nekocode.rxlifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

import java.util.Map;
import java.util.WeakHashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Predicate;

public class RxLifecycle {

    private static final String FRAGMENT_TAG = "_BINDING_FRAGMENT_";
    /** Fragments whose add transaction is committed but not yet run, so findFragmentByTag cannot see them. */
    private static final Map<FragmentManager, BindingFragment> PENDING = new WeakHashMap<>();

    private final Observable<LifecycleEvent> lifecycle;

    private RxLifecycle(Observable<LifecycleEvent> lifecycle) {
        this.lifecycle = lifecycle;
    }

    public static RxLifecycle bind(Activity activity) {
        return bind(activity.getFragmentManager());
    }

    public static RxLifecycle bind(Fragment fragment) {
        return bind(fragment.getChildFragmentManager());
    }

    public static RxLifecycle bind(FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fragmentManager.isDestroyed()) {
            // The host's lifecycle is already over: every event counts as reached.
            return bind(Observable.fromArray(LifecycleEvent.values()));
        }
        BindingFragment fragment = (BindingFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PENDING.get(fragmentManager);
        }
        if (fragment == null) {
            fragment = new BindingFragment();
            PENDING.put(fragmentManager, fragment);
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        return bind(fragment.getLifecycleBehavior());
    }

    /** For RxLifecycleCompact: a binding over a stream of lifecycle events. */
    public static RxLifecycle bind(Observable<LifecycleEvent> lifecycle) {
        return new RxLifecycle(lifecycle);
    }

    static void onAttached(FragmentManager fragmentManager) {
        PENDING.remove(fragmentManager);
    }

    public <T> ObservableTransformer<T, T> disposeObservableWhen(final LifecycleEvent event) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.takeUntil(lifecycle.filter(new Predicate<LifecycleEvent>() {
                    @Override
                    public boolean test(LifecycleEvent e) {
                        return e == event;
                    }
                }));
            }
        };
    }
}
