package com.dortaria.backhome.payment.event;

/**
 * Result of an order check after a payment, posted through EventBus.
 */
public class PayEvent {

    public String orderId;
    public boolean success;
    /**
     * True when the user is waiting for the outcome (the SDK reported success, or the user asked
     * for the check): the pay screen then opens the result page.
     */
    public boolean showResult;

    public PayEvent(String orderId, boolean success, boolean showResult) {
        this.orderId = orderId;
        this.success = success;
        this.showResult = showResult;
    }
}
