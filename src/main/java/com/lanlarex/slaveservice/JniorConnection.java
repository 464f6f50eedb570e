/*
 * Keeps a TCP link to one remote I/O unit on its own daemon thread and turns the unit's monitor
 * packets into input and output bit masks that other threads poll through the getters. run()
 * connects and sends a framed login made of 0x7e, the user name and the password. It then loops
 * reading framed messages: a start byte 1, a 16-bit length, a 16-bit CRC and the payload, the same
 * layout sendMsg writes. Listeners hear, on the connection thread, of each attempt, each socket
 * opened, each lost live connection and each complete monitor update. After an I/O error the
 * streams are closed and it reconnects a second later, until close() sets the shutdown flag.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.logger.SystemOutLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.JANOS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.EventObject;
import java.util.Vector;

public class JniorConnection implements Runnable
{
    /**
     * Listeners are called in the order they were added; Vector synchronizes each add and read
     * against the connection thread.
     */
    public Vector<JniorConnectionListener> _listeners = new Vector<>();
    private String                   _ipAddress;
    /**
     * A port of 0 is replaced by this same value when connecting.
     */
    private int                      _port       = 9200;
    private String                   _username   = "jnior";
    private String                   _password   = "jnior";

    /**
     * Volatile because close() is called from other threads while run() checks it between reads.
     */
    private volatile boolean         shutdown                 = false;

    /**
     * Set true only once a valid message has been read on the current socket, so connectionLost
     * fires only after real traffic and never for a failed connect.
     */
    private boolean                  _goodConnection               = false;

    /**
     * True when the model has more than 8 inputs or outputs; monitor listeners then wait for the
     * extended packet so they never see half an update.
     */
    private boolean                  _hasExtendedMonitorPacket     = false;
    private String                   _model;
    private String                   _version;
    private int                      _inputCount;
    private int                      _outputCount;

    /**
     * Bit n holds channel n+1; the low 8 bits come from the basic monitor packet and higher bits
     * from the extended one.
     */
    private int                      _inputs;
    private int                      _outputs;
    private long                     _time;

    private String                   _name = "<unknown>";

    private Logger _log = SystemOutLog.getLogger();

    public void setIpAddress(String ipAddress)
    {
        _ipAddress = ipAddress;
    }

    public void setLog(Logger log)
    {
        _log = log;
    }

    public void setPort(int port)
    {
        _port = port;
    }

    public void setUserName(String username)
    {
        _username = username;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    /**
     * Polled by RemoteSlaveService to decide whether the bit masks are current.
     */
    public boolean getConnectionState()
    {
        return _goodConnection;
    }

    public void addConnectionListener(JniorConnectionListener listener)
    {
        _listeners.addElement(listener);
    }

    public String getModel()
    {
        return _model;
    }

    public String getVersion()
    {
        return _version;
    }

    public int getInputCount()
    {
        return _inputCount;
    }

    public int getOutputCount()
    {
        return _outputCount;
    }

    /**
     * Each alert runs on the connection thread, so a slow listener delays reading from the socket.
     */
    private void alertConnectionAttempt()
    {
        for (int i = 0; i < _listeners.size(); i++)
        {
            JniorConnectionListener jcl = _listeners.elementAt(i);
            jcl.connectionAttempt(new EventObject(this));
        }
    }
    
    private void alertConnectionEstablished()
    {
        for (int i = 0; i < _listeners.size(); i++)
        {
            JniorConnectionListener jcl = _listeners.elementAt(i);
            jcl.connectionEstablished(new EventObject(this));
        }
    }

    private void alertConnectionLost()
    {
        System.out.println("alerting connection lost");
        for (int i = 0; i < _listeners.size(); i++)
        {
            JniorConnectionListener jcl = _listeners.elementAt(i);
            jcl.connectionLost(new EventObject(this));
        }
    }

    public int getInputStates()
    {
        return _inputs;
    }

    public int getOutputStates()
    {
        return _outputs;
    }

    public long getTime()
    {
        return _time;
    }

    /**
     * The thread is a daemon, so it does not keep the JVM alive; its name joins the class name and
     * getName(), so setName must come first to show in it.
     */
    public void start()
    {
        Thread thd = new Thread(this);
        thd.setDaemon(true);
        thd.setName(String.format("%s:%s",this.getClass().getName(),getName()));
        thd.start();
    }

    @Override
    public void run()
    {
        DataInputStream jIn = null;
        DataOutputStream jOut = null;
        long nextKeepAlive = 0;

        Socket jRemote = null;
        int MsgType = 0;

        // Reset on entry, so a close() made before the thread reaches this line is undone.
        shutdown = false;

        while (!shutdown)
        {
            try
            {
                alertConnectionAttempt();

                if ((null == _ipAddress) || ("0.0.0.0".equals(_ipAddress)))
                {
                    // waiting for IP address to be set
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                else
                {
                    int port = 0 != _port ? _port : 9200;

                    System.out.println(String.format("%s trying to connect to %s:%s", getName(), _ipAddress, port));
                    jRemote = new Socket(InetAddress.getByName(_ipAddress), port);
                    // Reads give up after 60 seconds; that timeout drives the keep-alive check
                    // below instead of ending the connection.
                    jRemote.setSoTimeout(60000);
                    // Fires as soon as the socket opens, before the login is sent or any reply is
                    // read.
                    alertConnectionEstablished();
                    jIn = new DataInputStream(jRemote.getInputStream());
                    // Output is buffered, so each write must be followed by a flush, as sendMsg
                    // and the keep-alive do.
                    jOut = new DataOutputStream(new BufferedOutputStream(jRemote.getOutputStream(), 4096));
                    ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(dataBytes);
                    data.writeByte(0x7e);
                    // Each string goes out as a length byte and its characters, see writeString.
                    writeString(_username, data);
                    writeString(_password, data);
                    
                    System.out.println(_name + "   Remote UserName: " + _username);
                    System.out.println(_name + "   Remote Password: ********");
                   
                    data.flush();
                    sendMsg(dataBytes.toByteArray(), jOut);
                    // The first keep-alive is due 5 minutes after login.
                    nextKeepAlive = System.currentTimeMillis() + 300000;
                    _log.info("send login");
                    while (!shutdown)
                    {
                        while (!shutdown)
                        {
                            // Catch order matters: SocketTimeoutException is a kind of
                            // InterruptedIOException and must be handled first as an idle wait;
                            // any other interruption becomes EOFException so the outer handler
                            // reconnects.
                            try
                            {
                                // skip bytes until the message start marker
                                while (jIn.readByte() != 1)
                                {
                                }
                            }
                            catch (SocketTimeoutException ex)
                            {
                                // send a keep alive when the connection has been idle
                                if (System.currentTimeMillis() < nextKeepAlive) continue;
                                // Example: with reads timing out every 60 seconds, byte 6 goes out
                                // on the first timeout at least 300000 ms after the last one, so
                                // about every 5 to 6 minutes of silence. It is written raw,
                                // without the message frame.
                                nextKeepAlive = System.currentTimeMillis() + 300000;
                                jOut.writeByte(6);
                                jOut.flush();
                                continue;
                            }
                            catch (InterruptedIOException iioe)
                            {
                                throw new EOFException();
                            }
                            // Reached only after a start byte has been read.
                            break;
                        }

                        // close() may have set shutdown during the wait; the message is then not
                        // read and both loops end.
                        if (shutdown)
                        {
                            _log.info("shutdown");
                            break;
                        }

                        byte[] msg = getMsg(jIn);
                        if ((null == msg) || (0 == msg.length))
                        {
                            // close() sets shutdown, so a frame with a bad length or CRC ends both
                            // loops and the thread rather than reconnecting.
                            close();
                            continue;
                        }

                        // A good frame marks the link as live, which RemoteSlaveService checks
                        // before mapping states.
                        _goodConnection = true;

                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));

                        // The first payload byte picks the message type; the rest of the stream
                        // goes to the parser.
                        MsgType = in.readByte();
                        _log.info(_name + "   MsgType: " + MsgType + "\r\n" + HexUtils.hexDump(msg, 0, msg.length));
                        switch (MsgType)
                        {
                            // 001 and 002 are octal literals equal to 1 and 2; other types are
                            // logged and ignored.
                            case 001:
                                // JStamp Monitor Packet
                                parseMonitor(in);
                                break;
                            case 002:
                                // JNIOR Extended Monitor Packet
                                parseExtendedMonitor(in);
                                break;

                            // 0x7d is the reply to the 0x7e login.
                            case 0x7d:
                                _log.info(_name + " login " + _ipAddress + ":" + _port);
                                break;
                        }
                    }

                }
            }
            catch (EOFException ex)
            {
                ex.printStackTrace();

                try
                {
                    // Listeners hear of the loss before the streams close, and only if a valid
                    // message had arrived.
                    if (_goodConnection) alertConnectionLost();
                    _goodConnection = false;

                    if (jIn != null) jIn.close();
                    if (jOut != null) jOut.close();
                    if (jRemote != null) jRemote.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    // A failure while closing ends the outer loop, and with it the thread.
                    break;
                }

                try
                {
                    // Waits a second before the next connect attempt.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {
                }
            }
            catch (IOException ex)
            {
                // Any other I/O failure lands here, including a refused connect or an unknown
                // host; EOFException is a subclass of IOException, so it must be caught above.
                Throwable t = new Exception("unable to connect to " + _ipAddress).initCause(ex);
                t.printStackTrace();

                try
                {
                    if (jIn != null) jIn.close();
                    if (jOut != null) jOut.close();
                    if (jRemote != null) jRemote.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    break;
                }

                // Unlike the EOF path, the loss is reported after the streams are closed.
                if (_goodConnection) alertConnectionLost();
                _goodConnection = false;
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }

        try
        {
            // Closes the last socket once shutdown ends the loops; the streams wrap it.
            if (jRemote != null) jRemote.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        _log.info(_name + " connection ended");
    }

    //
    // ------------- STATUS MESSAGES --------------------
    //
    private void parseMonitor(DataInputStream in) throws IOException
    {
        int inputs = 0;
        int outputs = 0;

        // Payload layout: a model-and-version string, 8 input records of 8 bytes each, 8 output
        // bytes, then an 8-byte time.
        String modelAndVersion = readString(in);
        // The model is parsed only from the first packet this object sees and is kept across
        // reconnects; the string must hold a space, with the model before it and the version after
        // it.
        if (null == _model)
        {
            _model = modelAndVersion.substring(0, modelAndVersion.indexOf(" "));
            System.out.println("model: " + _model);
            // Example: a model starting with "412" gets 4 inputs and 12 outputs, "414" gets 12 and
            // 4, and anything else gets 8 and 8; so "412" and "414" both turn on the extended
            // packet.
            _inputCount = _model.startsWith("412") ? 4 : _model.startsWith("414") ? 12 : 8;
            _outputCount = _model.startsWith("412") ? 12 : _model.startsWith("414") ? 4 : 8;

            _version = modelAndVersion.substring(modelAndVersion.indexOf(" ") + 1);
            _hasExtendedMonitorPacket = 8 < _inputCount || 8 < _outputCount;
        }
        
        for (int n = 0; n < 8; n++)
        {
            int state = in.readByte();
            // Only the first byte of each 8-byte input record is the state; example: states
            // 1,0,1,0,0,0,0,0 give 0x05.
            inputs |= state << n;
            in.skip(7);
        }
        // Channels above 8 keep their states until the extended packet replaces them.
        _inputs = inputs | (_inputs & ~0xFF);

        for (int n = 0; n < 8; n++)
        {
            int state = in.readByte();
            // Outputs are one byte each, with no padding.
            outputs |= state << n;
        }
        _outputs = outputs | (_outputs & ~0xFF);

        _time = in.readLong();

        // Models with extended packets notify only from parseExtendedMonitor, after the high
        // channels are in.
        if (!_hasExtendedMonitorPacket)
        {
            for (int i = 0; i < _listeners.size(); i++)
            {
                JniorConnectionListener jcl = _listeners.elementAt(i);
                jcl.monitorReceived(new EventObject(this));
            }
        }
    }

    private void parseExtendedMonitor(DataInputStream in) throws IOException
    {
        // Starts from the low 8 bits of the last basic packet and rebuilds every higher bit, so
        // channels past the new counts drop to 0.
        int inputs = _inputs & 0xFF;
        int outputs = _outputs & 0xFF;

        // The count byte is read signed; each input record is a state byte and 7 skipped bytes,
        // placed from bit 8 up.
        int inputCount = in.readByte();
        for (int n = 0; n < inputCount; n++)
        {
            int channel = n + 8;
            int state = in.readByte();
            inputs |= state << channel;
            in.skipBytes(7);
        }
        _inputs = inputs;

        int outputCount = in.readByte();
        for (int n = 0; n < outputCount; n++)
        {
            int state = in.readByte();
            // + binds tighter than <<, so this shifts by n + 8: n = 3 lands at bit 11, channel 12.
            outputs |= state << n + 8;
        }
        _outputs = outputs;

        // time is read but not used
        in.readLong();

        // Fires only after both masks are stored.
        for (int i = 0; i < _listeners.size(); i++)
        {
            JniorConnectionListener jcl = _listeners.elementAt(i);
            jcl.monitorReceived(new EventObject(this));
        }
    }

    private String readString(DataInputStream in) throws IOException
    {// read max length string
        // The length byte is taken unsigned, 0 to 255, and the bytes become a String in the
        // platform's default charset.
        byte[] bData = new byte[in.readByte() & 0xFF];
        in.read(bData);
        return new String(bData);
    }

    private void writeString(String str, DataOutputStream out) throws IOException
    {
        // Example: "jnior" goes out as 05 and five bytes, while a 300-character string is cut to
        // its first 255; writeBytes keeps only the low byte of each char.
        if (str.length() < 255)
        {
            out.writeByte(str.length());
            out.writeBytes(str);
        }
        else
        {
            out.writeByte(255);
            out.writeBytes(str.substring(0, 255));
        }
    }

    private byte[] getMsg(DataInputStream in) throws IOException
    {
        // read msg length
        int len = in.readShort();
        // The length is read signed and the CRC is masked to 16 unsigned bits before comparing.
        int crc = in.readShort() & 0xFFFF;

        // Lengths from 1 to 1023 are accepted; 0x8000 and above read as negative and are refused
        // too. A refused frame returns null with its payload left unread.
        if ((0 >= len) || (1024 <= len)) return null;
        byte[] data = new byte[len];
        // Blocks until the whole payload arrives, or throws EOFException if the stream ends first.
        in.readFully(data);

        // The CRC covers only the payload and is computed the same way sendMsg computes it.
        if (crc != JANOS.CRC16(data, 0, len, 0))
        {
            return null;
        }
        return data;
    }

    private void sendMsg(byte[] message, DataOutputStream out) throws IOException
    {
        if (null == message) return;
        // Writes the frame getMsg reads: start byte 1, the length, the CRC of the payload, the
        // payload, then a flush.
        out.writeByte(1);
        out.writeShort(message.length);
        out.writeShort(JANOS.CRC16(message, 0, message.length, 0));
        out.write(message);
        out.flush();
    }

    public void close()
    {
        System.out.println(String.format("Close %s:%d", _ipAddress, _port));
        // Only sets the flag; the socket stays open until run() sees it, which can take until the
        // next 60-second read timeout.
        shutdown = true;
    }

    public void setName(String name) {_name = name;}
    public String getName()
    {
        return _name;
    }
}
