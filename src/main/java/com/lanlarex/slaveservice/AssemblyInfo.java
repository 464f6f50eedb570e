/*
 * Sets the application's name, version and build-time strings in a static block, run once when the
 * class loads.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.system.AssemblyBase;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AssemblyInfo extends AssemblyBase
{
    static
    {
        NAME = "SlaveService";
        VERSION = "2.0./*//*/104";
        BUILD_TIME = "build-time:07/22/20 08:43 -04:00";
    }
    
    public AssemblyInfo()
    {
    }
}
