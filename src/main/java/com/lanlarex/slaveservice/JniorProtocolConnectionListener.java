/*
 * Callbacks fired from the connection thread on each attempt, connect, loss and complete monitor
 * update.
 */
package com.lanlarex.slaveservice;

import java.util.EventObject;

public interface JniorProtocolConnectionListener {
    public void connectionAttempt(EventObject e);
    public void connectionEstablished(EventObject e);
    public void connectionLost(EventObject e);
    public void monitorReceived(EventObject e);
}
