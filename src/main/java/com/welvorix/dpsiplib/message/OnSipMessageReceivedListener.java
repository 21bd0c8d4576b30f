/*
 * Receives each reply or timeout Result that MessageHelper reports.
 */
package com.welvorix.dpsiplib.message;

public interface OnSipMessageReceivedListener {

    void onSipMessageReceived(MessageHelper.Result result);
}
