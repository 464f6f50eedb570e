/*
 * Makes local channels follow the channels of one remote unit. The constructor sets up a
 * JniorConnection and registers this object as its listener, and monitor() starts that
 * connection's thread and a service thread. Every 10 ms, while the connection has read a valid
 * message, the service thread maps remote input and output bits through each rule onto local
 * outputs and input conditioning, as LocalSlaveService does for local channels. When a live
 * connection is lost, outputs in _failedOutputMask are driven to their configured failed states
 * and the others keep their last state.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.LogTypes;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.EventObject;

public class RemoteSlaveService extends SlaveService implements JniorConnectionListener
{
    /**
     * Owned by this service; its thread writes the bit masks that run() reads.
     */
    private final JniorConnection _jniorConnection;

    public RemoteSlaveService(
            String ipAddress,
            int port,
            String username,
            String password
    )
    {
        // The name "remote[<ip>]" labels the log file, the connection's log lines and its thread.
        String name = "remote[" + ipAddress + "]";
        _log = FileLog.getLog(
                new LogOptions(
                        Application.getAppName() + "_" + name + ".log"
                ).setLogType(LogTypes.HalfBak)
        );

        _jniorConnection = new JniorConnection();
        _jniorConnection.setName(name);
        _jniorConnection.setLog(_log);
        _jniorConnection.addConnectionListener(this);

        _jniorConnection.setIpAddress(ipAddress);
        // A port of 0 is turned into 9200 by the connection when it connects.
        _jniorConnection.setPort(port);
        _jniorConnection.setUserName(username);
        _jniorConnection.setPassword(password);
    }

    @Override
    public void connectionAttempt(EventObject evt)
    {
    }

    public void connectionEstablished(EventObject evt)
    {
        AppLog.warn(_jniorConnection.getIPAddress() + " connection established");
    }

    /**
     * Runs on the connection thread, and only after at least one valid message had arrived.
     */
    public void connectionLost(EventObject evt)
    {
        AppLog.warn(_jniorConnection.getIPAddress() + " connection lost");

        try
        {
            // drive outputs to their failed states if the connection fails
            int failedOutputStates = getFailedOutputStates();
            // Example: mask 0x5, with channel 1 set to "relay-on" and channel 3 to anything else,
            // gives states 0x1, so output 1 is turned on and output 3 off.
            AppLog.warn("set outputs 0x" + Long.toHexString(_failedOutputMask) + " to 0x" + Long.toHexString(failedOutputStates));
            JANOS.setOutputStates(failedOutputStates, _failedOutputMask);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void monitorReceived(EventObject evt)
    {
    }

    @Override
    protected void monitor()
    {
        AppLog.info("Starting Remote Slave Service for " + _jniorConnection.getIPAddress());
        
        _jniorConnection.start();
        
        _monitorThread = new Thread(this);
        _monitorThread.setDaemon(true);
        _monitorThread.setName(getClass().getName() + ":" + _jniorConnection.getIPAddress());
        _monitorThread.start();
    }

    public void run()
    {
        AppLog.info("Remote Slave Service for " + _jniorConnection.getIPAddress() + " has started");
        _running = true;

        while (_running)
        {
            // While the link is down nothing is written, so outputs keep whatever was last set.
            if (_jniorConnection.getConnectionState())
            {
                int usedOutputMask = 0;
                int newOutputs = 0;

                // Bits above 7 are filled from the extended packet on models with more than 8
                // channels.
                int remoteInputs = _jniorConnection.getInputStates();
                int remoteOutputs = _jniorConnection.getOutputStates();

                for (Rule rule : _rules)
                {
                    int state = 0;
                    int remoteChannel = rule.RemoteIoChannel;

                    if (Rule.INPUT == rule.RemoteIoType)
                    {
                        state = (remoteInputs >> (remoteChannel - 1)) & 1;
                    }
                    else
                    {
                        state = (remoteOutputs >> (remoteChannel - 1)) & 1;
                    }

                    int localChannel = rule.LocalIoChannel;

                    if (Rule.INPUT == rule.LocalIoType)
                        JANOS.setInputConditioning(localChannel - 1, 1 == state ? 3 : 2);
                    else
                    {
                        usedOutputMask |= (1 << (localChannel - 1));
                        newOutputs |= (state << (localChannel - 1));
                    }
                }

                try
                {
                    JANOS.setOutputStates(newOutputs, usedOutputMask);
                }
                catch (IOException ex)
                {
                    _log.error(ex);
                }
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        AppLog.info("Remote Slave Service for " + _jniorConnection.getIPAddress() + " has stopped");
        // Stopping the service also asks the connection thread to end.
        _jniorConnection.close();
    }

    /**
     * Only channels 1 to 12, bits 0 to 11, are checked, and mask bits above them are ignored here;
     * a set bit gives 1 only for "relay-on" and 0 for any other string.
     */
    public int getFailedOutputStates()
    {
        int newOutputs = 0;
        for (int channel = 0; channel < 12; channel++)
        {
            if ((((_failedOutputMask >> channel) & 1)) != 0)
            {
                System.out.println("_failedOutputStrings[" + channel + "]: " + _failedOutputStrings[channel]);
                int state = "relay-on".equals(_failedOutputStrings[channel]) ? 1 : 0;
                System.out.println("Failed Output States " + (channel + 1) + "=" + state);
                if (state == 1)
                {
                    newOutputs |= (1 << channel);
                    System.out.println("Output " + channel + "=" + state + "   0x" + Long.toHexString(newOutputs));
                }
            }
        }
        return newOutputs;
    }
}
