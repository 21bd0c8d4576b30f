/*
 * Builds RxJava ObservableTransformers for use with Observable.compose. They run subscription work
 * on the io scheduler, deliver results on the Android main thread, and dispose a stream when a UI
 * host reaches a lifecycle event. The host is matched by runtime type against the platform and
 * support Activity, Fragment and FragmentManager classes. By default, Activities are tied to
 * DESTROY and every other host to DESTROY_VIEW. compose(host) combines the scheduler step and the
 * lifecycle step in one transformer.
 */
package com.dortaria.backhome.common.network.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.annotation.NonNull;

import cn.nekocode.rxlifecycle.LifecycleEvent;
import cn.nekocode.rxlifecycle.RxLifecycle;
import cn.nekocode.rxlifecycle.compact.RxLifecycleCompact;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtil {

    /**
     * 令Observable的subscribe在后台线程执行，observe在主线程执行
     * @param <T> 数据类型
     * @return ObservableTransformer
     */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        // subscribeOn decides where the upstream work runs; observeOn moves only the downstream,
        // so subscribers' onNext, onError and onComplete run on the main thread and may touch
        // views.
        return observable ->
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 绑定组件的生命周期
     * @param <T> 数据类型
     * @return ObservableTransformer
     * @param host 组件
     */
    public static <T> ObservableTransformer<T, T> bindLifeCycle(@NonNull Object host) {
        // The host is inspected when this method is called, not when the transformer is applied,
        // so an unsupported host throws here, before any stream is composed.
        if(host instanceof Activity) {
            return observable ->
                    observable.compose(RxLifecycle.bind((Activity)host)
                            .disposeObservableWhen(LifecycleEvent.DESTROY));
        } else if(host instanceof Fragment) {
            // Below JELLY_BEAN_MR1, a platform Fragment matches no return and falls through to the
            // IllegalArgumentException at the end, while compose(host) returns the stream unbound
            // in the same case.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return observable ->
                        observable.compose(RxLifecycle.bind((Fragment)host)
                                .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
            }
        } else if(host instanceof android.support.v4.app.Fragment) {
            return observable ->
                    observable.compose(RxLifecycleCompact
                            .bind((android.support.v4.app.Fragment)host)
                            .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
        } else if(host instanceof FragmentManager) {
            // FragmentManager hosts use DESTROY_VIEW, the same default as fragments.
            return observable ->
                    observable.compose(RxLifecycle.bind((FragmentManager)host)
                            .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));

        } else if(host instanceof android.support.v4.app.FragmentManager) {
            return observable ->
                    observable.compose(RxLifecycleCompact
                            .bind((android.support.v4.app.FragmentManager)host)
                            .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
        }
        // Reached for any host of another type, e.g. a View or an Application context, and for the
        // platform Fragment case below JELLY_BEAN_MR1.
        throw new IllegalArgumentException("host's type is Incorrect");
    }

    /**
     * 绑定组件的生命周期
     * @param <T> 数据类型
     * @return ObservableTransformer
     * @param host 组件
     */
    public static <T> ObservableTransformer<T, T> bindLifeCycle(@NonNull Object host, LifecycleEvent event) {
        // Same type dispatch as bindLifeCycle(host), but every host is disposed on the caller's
        // event, so a Fragment can, for example, be tied to DESTROY instead of DESTROY_VIEW.
        if(host instanceof Activity) {
            return observable ->
                    observable.compose(RxLifecycle.bind((Activity)host)
                            .disposeObservableWhen(event));
        } else if(host instanceof Fragment) {
            // As in the one-argument overload, an old-SDK platform Fragment skips this return and
            // ends at the exception below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return observable ->
                        observable.compose(RxLifecycle.bind((Fragment)host)
                                .disposeObservableWhen(event));
            }
        } else if(host instanceof android.support.v4.app.Fragment) {
            return observable ->
                    observable.compose(RxLifecycleCompact
                            .bind((android.support.v4.app.Fragment)host)
                            .disposeObservableWhen(event));
        } else if(host instanceof FragmentManager) {
            return observable ->
                    observable.compose(RxLifecycle.bind((FragmentManager)host)
                            .disposeObservableWhen(event));

        } else if(host instanceof android.support.v4.app.FragmentManager) {
            return observable ->
                    observable.compose(RxLifecycleCompact
                            .bind((android.support.v4.app.FragmentManager)host)
                            .disposeObservableWhen(event));
        }
        // Thrown at call time for the same unsupported hosts as the one-argument overload.
        throw new IllegalArgumentException("host's type is Incorrect");
    }

    /**
     * 结合 bindLifeCycle() 与 applySchedulers() 实现组件生命周期与Observable的subscribe、observe的绑定
     * @param <T> 数据类型
     * @return ObservableTransformer
     * @param host 组件
     */
    public static <T> ObservableTransformer<T, T> compose(@NonNull Object host) {
        // Unlike bindLifeCycle, the host type is checked inside the lambda, so an unsupported host
        // throws only when the transformer is applied, not when this method returns.
        return observable -> {
            // Threading is applied first, so the lifecycle binding wraps the stream that is
            // already switched between io and the main thread.
            Observable<T> $observable = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            // Activities are disposed on DESTROY; every other supported host is disposed on
            // DESTROY_VIEW.
            if(host instanceof Activity) {
                return $observable.compose(RxLifecycle.bind((Activity)host)
                        .disposeObservableWhen(LifecycleEvent.DESTROY));

            } else if(host instanceof Fragment) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return $observable.compose(RxLifecycle.bind((Fragment)host)
                            .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
                }

                // Below JELLY_BEAN_MR1, a platform Fragment gets only the thread switching and is
                // never disposed by lifecycle.
                return $observable;
            } else if(host instanceof android.support.v4.app.Fragment) {
                return $observable.compose(RxLifecycleCompact
                        .bind((android.support.v4.app.Fragment)host)
                        .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
            } else if(host instanceof FragmentManager) {
                return $observable.compose(RxLifecycle.bind((FragmentManager)host)
                        .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));

            } else if(host instanceof android.support.v4.app.FragmentManager) {
                return $observable.compose(RxLifecycleCompact
                        .bind((android.support.v4.app.FragmentManager)host)
                        .disposeObservableWhen(LifecycleEvent.DESTROY_VIEW));
            }
            // Because this runs inside the transformer, the exception surfaces at
            // Observable.compose time.
            throw new IllegalArgumentException("host's type is Incorrect");
        };
    }

}
