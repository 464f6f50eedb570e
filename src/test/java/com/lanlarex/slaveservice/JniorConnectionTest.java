/*
 * Each test opens a server socket on a free port, where a daemon thread plays the unit. That
 * thread reads one framed message from the client, answers with a 4-byte payload framed by its
 * length and CRC-16, and writes the payload in two pieces 200 ms apart; it may then close the
 * socket and the server. A JniorConnection pointed at that port records its listener events in
 * order, and the tests poll those events or the connection state through RunningProgram.waitFor.
 */
package com.lanlarex.slaveservice;

import static com.lanlarex.slaveservice.RunningProgram.waitFor;
import static org.junit.Assert.assertEquals;

import com.dallelor.system.JANOS;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JniorConnection to a unit played here, which takes the login and sends one message in two
 * parts.
 */
public class JniorConnectionTest
{
    private static final byte[] REPLY = { 0x7d, 1, 2, 3 };

    /**
     * A thread-safe list, because the test thread polls it while listener callbacks add to it.
     */
    private final List<String> _events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void noConsole()
    {
        // the unit stand-in takes its console from System.in when it loads
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void aWorkingConnectionIsReportedLostOnceWhenItDrops() throws Exception
    {
        ServerSocket server = new ServerSocket(0);
        serve(server, REPLY.length, true);
        connect(server.getLocalPort());

        // With the server closed no reconnect can succeed, so a third attempt means two failed
        // retries; by then the first five events must be attempt, established, lost, attempt,
        // attempt, with lost reported once.
        waitFor("two failed reconnects", () -> 3 <= Collections.frequency(_events, "attempt"));
        assertEquals(Arrays.asList("attempt", "established", "lost", "attempt", "attempt"), _events.subList(0, 5));
    }

    @Test
    public void aMessageSplitAcrossReadsIsReadWhole() throws Exception
    {
        ServerSocket server = new ServerSocket(0);
        serve(server, 2, false);
        JniorConnection connection = connect(server.getLocalPort());

        // The first write carries only 2 of the 4 payload bytes, so the state turns good only if
        // the connection keeps reading until the whole payload has come.
        waitFor("the message marks the connection good", connection::getConnectionState);
    }

    private static void serve(ServerSocket server, int firstPart, boolean thenClose)
    {
        Thread unit = new Thread(() ->
        {
            try
            {
                Socket socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Reads the client's frame: the start byte, a 2-byte length, a 2-byte CRC that is
                // skipped, then a payload that is not checked.
                in.readByte();
                int length = in.readShort();
                in.readShort();
                in.readFully(new byte[length]);

                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeByte(1);
                out.writeShort(REPLY.length);
                // The CRC covers the whole payload, although only firstPart bytes of it go out in
                // the first write.
                out.writeShort(JANOS.CRC16(REPLY, 0, REPLY.length, 0));
                out.write(REPLY, 0, firstPart);
                out.flush();
                // The pause makes the client see the payload arrive over separate reads.
                Thread.sleep(200);
                out.write(REPLY, firstPart, REPLY.length - firstPart);
                out.flush();
                if (thenClose)
                {
                    socket.close();
                    // Closing the server socket as well makes every later reconnect fail.
                    server.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });
        unit.setDaemon(true);
        unit.start();
    }

    private JniorConnection connect(int port)
    {
        JniorConnection connection = new JniorConnection();
        connection.setIpAddress("127.0.0.1");
        connection.setPort(port);
        connection.addConnectionListener(new JniorConnectionListener()
        {
            public void connectionAttempt(EventObject evt)
            {
                _events.add("attempt");
            }

            public void connectionEstablished(EventObject evt)
            {
                _events.add("established");
            }

            public void connectionLost(EventObject evt)
            {
                _events.add("lost");
            }

            public void monitorReceived(EventObject evt)
            {
            }
        });
        connection.start();
        return connection;
    }
}
