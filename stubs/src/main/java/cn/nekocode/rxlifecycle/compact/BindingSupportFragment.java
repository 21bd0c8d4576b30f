// Stand-in for nekocode RxLifecycle 2.0 (cn.nekocode.rxlifecycle.compact): a headless support Fragment added to the
// host's support FragmentManager that publishes its lifecycle events through a BehaviorSubject.
package cn.nekocode.rxlifecycle.compact;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.nekocode.rxlifecycle.LifecycleEvent;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class BindingSupportFragment extends Fragment {

    private final BehaviorSubject<LifecycleEvent> lifecycleBehavior = BehaviorSubject.create();

    public Observable<LifecycleEvent> getLifecycleBehavior() {
        return lifecycleBehavior.hide();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        RxLifecycleCompact.onAttached(getFragmentManager());
        lifecycleBehavior.onNext(LifecycleEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleBehavior.onNext(LifecycleEvent.CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lifecycleBehavior.onNext(LifecycleEvent.CREATE_VIEW);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleBehavior.onNext(LifecycleEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleBehavior.onNext(LifecycleEvent.RESUME);
    }

    @Override
    public void onPause() {
        lifecycleBehavior.onNext(LifecycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleBehavior.onNext(LifecycleEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleBehavior.onNext(LifecycleEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleBehavior.onNext(LifecycleEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleBehavior.onNext(LifecycleEvent.DETACH);
        super.onDetach();
    }
}
