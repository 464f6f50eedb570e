package com.lanlarex.slaveservice;

import static com.lanlarex.slaveservice.RunningProgram.type;
import static com.lanlarex.slaveservice.RunningProgram.waitFor;
import static org.junit.Assert.assertEquals;

import com.dallelor.system.JANOS;
import org.junit.Test;

public class ReconfigurationTest
{
    @Test
    public void aChangedValueReplacesTheOldRule() throws Exception
    {
        RunningProgram.start("IO/Outputs/rout2/Slave=localhost,,,,din1");

        type("din 1 on");
        waitFor("output 2 follows input 1", () -> 0x2 == JANOS.getOutputStates());
        type("reg IO/Outputs/rout2/Slave=localhost,,,,din2");
        waitFor("output 2 follows input 2 alone", () -> 0x0 == JANOS.getOutputStates());
        type("din 2 on");
        waitFor("output 2 follows input 2", () -> 0x2 == JANOS.getOutputStates());

        // Once the value is emptied, input 2 going off must leave output 2 on, so the cleared rule
        // no longer drives it.
        type("reg IO/Outputs/rout2/Slave=");
        Thread.sleep(200);
        type("din 2 off");
        waitFor("input 2 off", () -> 0x1 == JANOS.getInputStates());
        Thread.sleep(100);
        assertEquals("output 2 follows nothing", 0x2, JANOS.getOutputStates());
    }
}
