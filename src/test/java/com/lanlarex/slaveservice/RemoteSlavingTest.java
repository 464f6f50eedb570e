package com.lanlarex.slaveservice;

import static com.lanlarex.slaveservice.RunningProgram.waitFor;

import com.dallelor.system.JANOS;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;

public class RemoteSlavingTest
{
    private Process _remote;

    @After
    public void stopRemote()
    {
        if (null != _remote) _remote.destroy();
    }

    @Test
    public void localOutputsFollowARemoteUnitAndFailWhenItGoes() throws Exception
    {
        int port;
        // The socket is opened and closed only to learn a free port for the remote process to
        // bind.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        // the remote unit stand-in, a 414, in a process of its own
        Path folder = Files.createTempDirectory("remote");
        Files.write(folder.resolve("registry.properties"), Collections.singletonList("$Model=414"));
        String classes = new File(JANOS.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        _remote = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                "-Djanos.port=" + port, JANOS.class.getName())
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(folder.resolve("remote.out").toFile())
                .start();
        OutputStream console = _remote.getOutputStream();
        // Input 10 lies above the first 8 channels, so it reaches this unit only in the second
        // monitor message that a 414 sends.
        console.write("din 1 on\ndin 10 on\nrout 2 on\n".getBytes());
        console.flush();

        String remote = "127.0.0.1," + port + ",jnior,jnior,";
        RunningProgram.start(
                "IO/Outputs/rout1/Slave=" + remote + "din1,relay-on",
                "IO/Outputs/rout2/Slave=" + remote + "din10",
                "IO/Outputs/rout3/Slave=" + remote + "rout2,relay-off");

        waitFor("outputs follow remote input 1, input 10 and output 2", () -> 0x7 == JANOS.getOutputStates());
        console.write("din 1 off\n".getBytes());
        console.flush();
        waitFor("output 1 follows remote input 1", () -> 0x6 == JANOS.getOutputStates());

        _remote.destroy();
        // With the remote gone, output 1 goes on (relay-on), output 2 keeps its last state, on,
        // and output 3 goes off: 0x3.
        waitFor("relay-on, hold-last-state and relay-off", () -> 0x3 == JANOS.getOutputStates());
    }
}
