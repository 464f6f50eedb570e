package com.lanlarex.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.logger.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for rule-following services. Subclasses start their rule thread in monitor().
 */
public abstract class SlaveService  implements Runnable
{
    protected Logger _log;
    
    protected Thread _monitorThread = null;
    
    protected int _followedInputMask = 0;
    protected int[] _inputs = new int[12];
    
    protected int _followedOutputMask = 0;
    protected int[] _outputs = new int[16];
    
    // the mask of the outputs that go to a set state when communication fails
    protected int _failedOutputMask = 0;
    /**
     * Indexed by channel - 1. Read only where the matching mask bit is set.
     */
    protected String[] _failedOutputStrings = new String[16];
    
    protected int _usedOutputMask = 0;
    protected boolean _running = false;
    
    /**
     * Channels are 1-based. Types are INPUT or OUTPUT.
     */
    protected class Rule
    {
        static final int INPUT = 0;
        static final int OUTPUT = 1;
        
        int LocalIoType;
        int LocalIoChannel;
        int RemoteIoType;
        int RemoteIoChannel;
    }
    
    // Copied on change, so the service thread reads it while rules are added and removed.
    protected List<Rule> _rules = new CopyOnWriteArrayList<>();
    
    public SlaveService()
    {
    }
    
    public void addRule(
            int localIoType,
            int localIoChannel,
            int remoteIoType,
            int remoteIoChannel
    )
    {
        String localOrRemote = this instanceof LocalSlaveService ? "LOCAL" : "REMOTE";
        
        Rule rule = new Rule();
        rule.LocalIoType = localIoType;
        rule.LocalIoChannel = localIoChannel;
        rule.RemoteIoType = remoteIoType;
        rule.RemoteIoChannel = remoteIoChannel;
                
        _rules.add(rule);
        
        String infoString = String.format(
                "local %s %d follows %s %s %d",
                Rule.INPUT == localIoType ? "INPUT" : "OUTPUT",
                localIoChannel,
                localOrRemote,
                Rule.INPUT == remoteIoType ? "INPUT" : "OUTPUT",
                remoteIoChannel
        );
        AppLog.info(infoString);
        _log.info(infoString);
        
        // Adding a rule starts the service when it is not yet running. The rule list is read by
        // that thread. Marked running first, so that the next rule starts no second thread.
        if (!isRunning())
        {
            _running = true;
            monitor();
        }
    }
    
    /**
     * Takes off the rules of a local channel, and an output's failed-communication state with
     * them.
     */
    public void removeRules(int localIoType, int localIoChannel)
    {
        if (_rules.removeIf(rule -> rule.LocalIoType == localIoType && rule.LocalIoChannel == localIoChannel))
        {
            AppLog.info(String.format("local %s %d rules removed", Rule.INPUT == localIoType ? "INPUT" : "OUTPUT", localIoChannel));
        }
        if (Rule.OUTPUT == localIoType)
        {
            _failedOutputMask &= ~(1 << (localIoChannel - 1));
        }
    }

    public void setFailedCommOutputState(int channel, String failedCommString)
    {
        System.out.println("set failed comm state for " + channel + " to " + failedCommString);

        // Channels are 1-based, so channel 3 is bit 0x4. Only "hold-last-state" clears the bit.
        // Any other string sets it, but only "relay-on" turns the output on.
        if (!"hold-last-state".equals(failedCommString))
        {
            _failedOutputMask |= (1 << (channel - 1));
            _failedOutputStrings[channel - 1] = failedCommString;
        }
        else
        {
            // clear bit in mask
            _failedOutputMask &= (0xFFFF ^ (1 << (channel - 1)));
        }
        System.out.println("_failedOutputMask: 0x" + Long.toHexString(_failedOutputMask));
    }
    
    protected void monitor()
    {        
    }
    
    public boolean isRunning()
    {
        return _running;
    }
    
    private void stop()
    {
        _running = false;
    }
}
