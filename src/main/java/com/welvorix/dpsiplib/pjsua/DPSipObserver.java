/*
 * Holds one process-wide listener for incoming messages, state changes, errors and close events;
 * getInstance creates the single instance on first use, and getListener returns null until
 * setListener supplies a callback.
 */
package com.welvorix.dpsiplib.pjsua;

public class DPSipObserver {
    public interface DPSipInterface
    {
        void onIncomingMessage(String message);

        void onStateChanged(String status);

        void onError(String message);

        void onClose();
    }

    private static DPSipObserver instance;
    private DPSipInterface listener;

    public static DPSipObserver getInstance()
    {
        if(null == instance)
            instance = new DPSipObserver();

        return instance;
    }

    public DPSipInterface getListener() {
        return listener;
    }

    private DPSipObserver(){}

    public void setListener(DPSipInterface listener)
    {
        this.listener = listener;
    }
}
