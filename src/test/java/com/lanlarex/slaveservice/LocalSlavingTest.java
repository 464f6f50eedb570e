package com.lanlarex.slaveservice;

import static com.lanlarex.slaveservice.RunningProgram.type;
import static com.lanlarex.slaveservice.RunningProgram.waitFor;

import com.dallelor.system.JANOS;
import org.junit.Test;

public class LocalSlavingTest
{
    @Test
    public void localOutputsAndInputsFollowThisUnit() throws Exception
    {
        // a bad value at start is logged and the other channels still load
        RunningProgram.start(
                "IO/Inputs/din1/Slave=localhost,,,,dinx",
                "IO/Outputs/rout2/Slave=localhost,,,,din1",
                "IO/Inputs/din3/Slave=localhost,,,,rout1");

        type("din 1 on");
        waitFor("output 2 follows input 1", () -> 0x2 == JANOS.getOutputStates());
        type("rout 1 on");
        waitFor("input 3 held on by output 1", () -> 0x5 == JANOS.getInputStates());

        // a value with too few fields is logged and the next one still loads
        type("reg IO/Outputs/rout5/Slave=localhost,,din1");
        type("reg IO/Outputs/rout4/Slave=localhost,,,,din1");
        waitFor("output 4 follows input 1 too", () -> 0xB == JANOS.getOutputStates());
        type("din 1 off");
        waitFor("outputs 2 and 4 drop", () -> 0x1 == JANOS.getOutputStates());
        type("rout 1 off");
        waitFor("input 3 held off by output 1", () -> 0x0 == JANOS.getInputStates());
    }
}
