/*
 * Runs a service that links local input and output channels to I/O points on this or other units,
 * as set in registry values. main initializes the application, then init maps "localhost" and the
 * unit's own IP address to the local slave service, listens for registry changes, replays every
 * slaving key once as if it had changed, and sleeps. Each change to a slaving key removes that
 * channel's rules from every known service, then parses the new value, finds or creates the
 * service for its IP address and adds one rule linking the channel to the named din or rout point.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.messaging.MessageLoop;
import com.dallelor.janoslib.messaging.RegistryMessageListener;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;
import com.lanlarex.slaveservice.SlaveService.Rule;

import java.util.Hashtable;

public class SlaveServiceMain implements RegistryMessageListener {
    /**
     * Maps an address text to its service; a remote service is created the first time an address
     * appears and is reused by every channel naming it.
     */
    private final Hashtable _slaveServices = new Hashtable();
    /**
     * Both input and output handlers write here at index channel minus one, so a channel above 16
     * throws, and the error is logged by registryMessageReceived.
     */
    private final SlaveConfigInfo[] _channelConfig = new SlaveConfigInfo[16];

    public static void main(String[] args) {
        try {
            Application.init(new AssemblyInfo());
            Application.enableApplicationWatchdog(4);

            SlaveServiceMain ssm = new SlaveServiceMain();
            ssm.init();
        } catch (Exception ex) {
            // Any startup failure is only printed to the error stream, and main then returns.
            System.err.println(ex.toString());
        }
    }

    private void init() {
        _slaveServices.put("localhost", LocalSlaveService.getInstance());
        // Registering the unit's own address as well means a value naming it is served locally
        // instead of through a remote service.
        String localIpAddress = JANOS.getRegistryString("ipconfig/ipaddress", null);
        if (null != localIpAddress) {
            _slaveServices.put(localIpAddress, LocalSlaveService.getInstance());
        }

        setupMessageLoopListeners();
        loadInititalRegistryConfig();

        Application.sleepForever();
    }

    private void setupMessageLoopListeners() {
        MessageLoop.addRegistryListener(this);
    }

    @Override
    public void registryMessageReceived(String registryKey) {
        try {
            // Input keys are tested first, and a key matching neither test is ignored; any
            // failure, such as a non-numeric channel, is logged without stopping the listener.
            if (isInputSlavingKey(registryKey)) {
                processInputSlaveKey(registryKey);
            } else if (isOutputSlavingKey(registryKey)) {
                processOutputSlaveKey(registryKey);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("Error processing registry key change", ex);
        }
    }

    private void loadInititalRegistryConfig() {
        for (int i = 0; i < UnitConfig.getInputCount(); i++) {
            // Registry channels are one-based, e.g. i = 2 reads "IO/Inputs/din3/Slave".
            // Loaded as a change is, so a bad value is logged and the other channels still load.
            String key = "IO/Inputs/din" + (i + 1) + "/Slave";
            registryMessageReceived(key);
        }
        // Outputs always cover 16 channels, rout1 to rout16.
        for (int i = 0; i < 16; i++) {
            String key = "IO/Outputs/rout" + (i + 1) + "/Slave";
            registryMessageReceived(key);
        }
    }

    private boolean isInputSlavingKey(String registryKey) {
        // Case-insensitive: "IO/Inputs/din3/Slave" becomes "io/inputs/din3/slave", which contains
        // "inputs" and ends in "slave".
        registryKey = registryKey.toLowerCase();
        return registryKey.contains("inputs") && registryKey.endsWith("slave");
    }

    private boolean isOutputSlavingKey(String registryKey) {
        registryKey = registryKey.toLowerCase();
        return registryKey.contains("outputs") && registryKey.endsWith("slave");
    }

    private void processInputSlaveKey(String registryKey) {
        System.out.println("Process: " + registryKey);
        int channel = getChannelFromSlaveKey(registryKey);
        SlaveConfigInfo slaveConfigInfo = getSlaveConfigInfo(registryKey);

        // Runs before the null check, so every change first drops this channel's input rules on
        // all services.
        checkConfigChange(Rule.INPUT, channel, slaveConfigInfo);

        // An empty or missing value loads nothing: the channel's earlier rules are already gone.
        if (slaveConfigInfo != null) {
            AppLog.info("Load slaving configuration for channel " + channel + ": " + slaveConfigInfo.toString());
            _channelConfig[channel - 1] = slaveConfigInfo;

            // Port, username and password are taken only from the first value naming this address;
            // later values with other credentials reuse the existing service.
            if (!_slaveServices.containsKey(slaveConfigInfo.IPAddress)) {
                _slaveServices.put(slaveConfigInfo.IPAddress, createRemoteSlaveService(slaveConfigInfo.IPAddress,
                        slaveConfigInfo.Port, slaveConfigInfo.Username, slaveConfigInfo.Password));
            }

            SlaveService slaveService = (SlaveService) _slaveServices.get(slaveConfigInfo.IPAddress);
            System.out.println("slaveConfigInfo.IOPoint: " + slaveConfigInfo.IOPoint);
            // The prefix test is case-sensitive: "din5" adds a rule to input point 5, "rout2" to
            // output point 2, any other prefix adds no rule, and a non-numeric suffix throws.
            if (slaveConfigInfo.IOPoint.startsWith("din")) {
                int inputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(3));
                slaveService.addRule(Rule.INPUT, channel, Rule.INPUT, inputChannel);
            } else if (slaveConfigInfo.IOPoint.startsWith("rout")) {
                int outputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(4));
                slaveService.addRule(Rule.INPUT, channel, Rule.OUTPUT, outputChannel);
            }
        }
    }

    private void processOutputSlaveKey(String registryKey) {
        System.out.println("Process: " + registryKey);
        int channel = getChannelFromSlaveKey(registryKey);
        SlaveConfigInfo slaveConfigInfo = getSlaveConfigInfo(registryKey);

        checkConfigChange(Rule.OUTPUT, channel, slaveConfigInfo);

        if (null != slaveConfigInfo) {
            AppLog.info("Load slaving configuration for channel " + channel + ": " + slaveConfigInfo.toString());
            _channelConfig[channel - 1] = slaveConfigInfo;

            if (!_slaveServices.containsKey(slaveConfigInfo.IPAddress)) {
                _slaveServices.put(slaveConfigInfo.IPAddress, createRemoteSlaveService(slaveConfigInfo.IPAddress,
                        slaveConfigInfo.Port, slaveConfigInfo.Username, slaveConfigInfo.Password));
            }

            SlaveService slaveService = (SlaveService) _slaveServices.get(slaveConfigInfo.IPAddress);
            if (slaveConfigInfo.IOPoint.startsWith("din")) {
                int inputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(3));
                slaveService.addRule(Rule.OUTPUT, channel, Rule.INPUT, inputChannel);
            } else if (slaveConfigInfo.IOPoint.startsWith("rout")) {
                int outputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(4));
                slaveService.addRule(Rule.OUTPUT, channel, Rule.OUTPUT, outputChannel);
            }
            
            // Only output channels get a failed-communication state, taken from the same value.
            slaveService.setFailedCommOutputState(channel, slaveConfigInfo.FailedCommString);
        }
    }

    /**
     * Examples: "IO/Outputs/rout12/Slave" gives 12, the text between "rout" and the next slash; a
     * key with neither part throws, as does one with no slash after the number.
     */
    private int getChannelFromSlaveKey(String slaveRegistryKey) {
        slaveRegistryKey = slaveRegistryKey.toLowerCase();

        int channel = -1;
        if (slaveRegistryKey.contains("outputs/rout")) {
            int routPos = slaveRegistryKey.indexOf("rout");
            int nextForewardSlashPos = slaveRegistryKey.indexOf("/", routPos);
            channel = Integer.parseInt(slaveRegistryKey.substring(routPos + 4, nextForewardSlashPos));
        } else if (slaveRegistryKey.contains("inputs/din")) {
            int dinPos = slaveRegistryKey.indexOf("din");
            int nextForewardSlashPos = slaveRegistryKey.indexOf("/", dinPos);
            channel = Integer.parseInt(slaveRegistryKey.substring(dinPos + 3, nextForewardSlashPos));
        }

        if (-1 != channel) {
            return channel;
        } else {
            throw new RuntimeException("Not a slaving registry key");
        }
    }

    /**
     * A missing key and an empty value both give null.
     */
    private SlaveConfigInfo getSlaveConfigInfo(String slaveRegistryKey) {
        String value = JANOS.getRegistryString(slaveRegistryKey, "");
        if ("".equals(value)) {
            return null;
        }

        return new SlaveConfigInfo(value);
    }

    /**
     * The rules that the channel's earlier value made are taken off, so it follows only its
     * newest value.
     */
    private void checkConfigChange(int ioType, int channel, SlaveConfigInfo slaveConfigInfo) {
        // Every service is cleared, not only the one the new value names, because the old value
        // may have named another address.
        for (Object slaveService : _slaveServices.values().toArray()) {
            ((SlaveService) slaveService).removeRules(ioType, channel);
        }
    }

    private RemoteSlaveService createRemoteSlaveService(String ipAddress, int port, String username, String password) {
        return new RemoteSlaveService(ipAddress, port, username, password);
    }
}
