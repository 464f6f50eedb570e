/*
 * Checks how SlaveConfigInfo reads a comma-separated value whose fields include the IP address,
 * port, password, I/O point and an optional sixth failed-communication state.
 */
package com.lanlarex.slaveservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlaveConfigInfoTest
{
    @Test
    public void emptyFieldsKeepTheirPlaces()
    {
        SlaveConfigInfo config = new SlaveConfigInfo("localhost,,,,din1");
        assertEquals("localhost", config.IPAddress);
        // An empty port field reads as 0, and a missing sixth field as hold-last-state.
        assertEquals(0, config.Port);
        assertEquals("", config.Password);
        assertEquals("din1", config.IOPoint);
        assertEquals("hold-last-state", config.FailedCommString);
    }

    @Test
    public void theSixthFieldIsTheFailedCommState()
    {
        // Spaces around a field are trimmed.
        SlaveConfigInfo config = new SlaveConfigInfo("127.0.0.1, 9300 ,jnior,secret,rout2, relay-on");
        assertEquals(9300, config.Port);
        assertEquals("secret", config.Password);
        assertEquals("relay-on", config.FailedCommString);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void tooFewFieldsThrow()
    {
        // Three fields are too few, since the I/O point is the fifth.
        new SlaveConfigInfo("localhost,,din1");
    }
}
