/*
 * Unchecked exception carrying only a readable message, thrown by the network interceptors for
 * connection failures.
 */
package com.dortaria.backhome.common.network.exception;

public class NetworkException extends RuntimeException{
    public NetworkException(String msg){
        super(msg);
    }
}
