/*
 * Singleton service that makes this unit's own channels follow other channels on the same unit. A
 * daemon thread reads the input and output masks from JANOS on each pass and applies every rule in
 * _rules. Rules for local outputs are gathered into one mask and written in a single
 * setOutputStates call, and rules for local inputs set that input's conditioning instead.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.LogTypes;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class LocalSlaveService extends SlaveService
{
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final LocalSlaveService INSTANCE = new LocalSlaveService();

    @SuppressWarnings("WeakerAccess")
    public static LocalSlaveService getInstance()
    {
        return INSTANCE;
    }

    private LocalSlaveService()
    {
        // Logs to a file named after the application with a _localhost.log suffix.
        _log = FileLog.getLog(
                new LogOptions(
                        Application.getAppName() + "_localhost.log"
                ).setLogType(LogTypes.HalfBak)
        );
    }

    /**
     * Called by addRule while the service is not running; each call starts a new thread.
     */
    @Override
    protected void monitor()
    {
        AppLog.info("Starting Local Slave Service");
        _monitorThread = new Thread(this);
        _monitorThread.setDaemon(true);
        _monitorThread.setName(getClass().getName() + ":localhost");
        _monitorThread.start();
    }

    public void run()
    {
        AppLog.info("Local Slave Service has started");
        // Set again inside the new thread; addRule sets it before the thread starts.
        _running = true;

        while (_running)
        {
            // Both are rebuilt on each pass, so a removed rule's output stops being driven from
            // the next pass.
            int usedOutputMask = 0;
            int newOutputs = 0;

            int remoteInputs = JANOS.getInputStates();
            int remoteOutputs = JANOS.getOutputStates();

            // calculate from rules as input changes locally...
            for (Rule rule : _rules)
            {
                int state = 0;
                int remoteChannel = rule.RemoteIoChannel;

                if (Rule.INPUT == rule.RemoteIoType)
                {
                    // Channels are 1-based: channel 3 reads bit 2.
                    state = (remoteInputs >> (remoteChannel - 1)) & 1;
                }
                else
                {
                    state = (remoteOutputs >> (remoteChannel - 1)) & 1;
                }

                int localChannel = rule.LocalIoChannel;

                // A local input rule passes 3 to the conditioning call when the source bit is 1,
                // and 2 when it is 0.
                if (Rule.INPUT == rule.LocalIoType)
                    JANOS.setInputConditioning(localChannel - 1, 1 == state ? 3 : 2);
                else
                {
                    // Example: a rule for local output 2 with its source on adds 0x2 to both
                    // masks; outputs named by no rule stay out of the mask.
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
            
            try
            {
                // Pauses 1 ms between passes.
                Thread.sleep(1);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        AppLog.info("Local Slave Service has stopped");
    }
}
