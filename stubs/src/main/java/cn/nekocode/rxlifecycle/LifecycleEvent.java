// Stand-in for nekocode RxLifecycle 2.0 (cn.nekocode.rxlifecycle): the lifecycle events a binding fragment publishes.
package cn.nekocode.rxlifecycle;

public enum LifecycleEvent {
    ATTACH, CREATE, CREATE_VIEW, START, RESUME, PAUSE, STOP, DESTROY_VIEW, DESTROY, DETACH
}
