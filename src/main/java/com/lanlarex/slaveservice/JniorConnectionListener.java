package com.lanlarex.slaveservice;

import java.util.EventObject;

/**
 * Classes implementing this interface can register to be notified of
 * JniorConnection events such as connection established, connection lost, etc.
 */
public interface JniorConnectionListener
{
    /**
     * Jnior is checking that connection can be established.
     * 
     * @param evt
     */
    void connectionAttempt(EventObject evt);

    /**
     * Jnior connection established.
     * 
     * @param evt
     */
    void connectionEstablished(EventObject evt);

    /**
     * Jnior connection was lost.
     * 
     * @param evt
     */
    void connectionLost(EventObject evt);

    /**
     * Monitor status received from the Jnior.
     * 
     * @param evt
     */
    void monitorReceived(EventObject evt);
}
