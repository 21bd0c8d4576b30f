package com.dortaria.backhome.payment.event;

/**
 * Result of an order check after a payment, posted through EventBus.
 */
public class PayEvent {

    public String orderId;
    public boolean success;
    public boolean cancelled;

    public PayEvent(String orderId, boolean success, boolean cancelled) {
        this.orderId = orderId;
        this.success = success;
        this.cancelled = cancelled;
    }
}
