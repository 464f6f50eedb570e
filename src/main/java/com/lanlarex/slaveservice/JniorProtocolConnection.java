/*
 * Keeps a background TCP session to a device, logging in and decoding the I/O monitor packets it
 * sends. start() launches a daemon thread running run(), which waits for an address, connects,
 * sends the framed login, then loops reading frames through getMsg() and dispatching on the first
 * payload byte. Decoded input and output bit masks, model, version and time are stored in fields
 * that the getters read. Listeners added with addConnectionListener are told of each attempt,
 * connect, loss and complete monitor update. Any exception closes the socket, and the loop
 * reconnects after one second.
 */
package com.lanlarex.slaveservice;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.Debug;
import com.dallelor.system.JANOS;
import com.dallelor.system.Security;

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

public class JniorProtocolConnection implements Runnable {

    /**
     * First payload byte of the message that sendLogin builds; the reply is dispatched as type
     * 0x7D.
     */
    private final static int LOGIN_REQUEST = 0x7E;
    private final static int KEEP_ALIVE_INTERVAL = 0x7530;
    /**
     * Vector methods are synchronized, so listeners can be added from another thread while the
     * alert methods walk the list by index.
     */
    private final Vector<JniorProtocolConnectionListener> _listeners = new Vector<>();
    private Thread _thread;
    private String _ipAddress;
    private int _port = 9200;
    private String _username = "jnior";
    private String _password = "jnior";
    /**
     * Both loops in run() exit when this is true.
     */
    private boolean _shutdown = false;
    private Socket _socket = null;
    private DataInputStream _in = null;
    private DataOutputStream _out = null;
    private String _connectionInfo = "";
    /**
     * Set when connectionEstablished is sent and cleared when connectionLost is sent, so the loss
     * is reported once per connection.
     */
    private boolean _connected = false;
    /**
     * Turns true only after a frame passes the length and CRC checks; close() clears it.
     */
    private boolean _goodConnection = false;
    /**
     * True for models with more than eight inputs or outputs; a type 1 packet then does not notify
     * listeners and the following type 2 packet completes the update.
     */
    private boolean _hasExtendedMonitorPacket = false;
    private String _model;
    private String _version;
    private int _inputCount;
    private int _outputCount;
    /**
     * Bit masks with channel n at bit n; the monitor parsers fill them.
     */
    private int _inputs;
    private int _outputs;
    private long _time;
    private String _name = "<unknown>";
    private Logger _log = Logger.getLogger();
    private long _lastKeepAlive;
    private boolean _connectFailed = false;

    public void setName(final String name) { _name = name; }

    public String getName() { return _name; }

    public void setIpAddress(final String ipAddress) {
        _ipAddress = ipAddress;
    }

    public void setLog(final Logger log) {
        _log = log;
    }

    public Logger getLog() {
        return _log;
    }

    public void setPort(final int port) {
        _port = port;
    }

    public void setUsername(final String username) {
        _username = username;
    }

    public void setPassword(final String password) {
        _password = password;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    /**
     * Reports whether a valid frame has arrived since the last close(), not merely whether the
     * socket is open.
     */
    public boolean getConnectionState() {
        return _goodConnection;
    }

    public void addConnectionListener(final JniorProtocolConnectionListener listener) {
        _listeners.addElement(listener);
    }

    public String getModel() {
        return _model;
    }

    public String getVersion() {
        return _version;
    }

    public int getInputCount() {
        return _inputCount;
    }

    public int getOutputCount() {
        return _outputCount;
    }

    private void alertConnectionAttempt() {
        _log.info(String.format("trying to connect to %s",_connectionInfo));
        for (int i = 0; i < _listeners.size(); i++) {
            final JniorProtocolConnectionListener jcl = _listeners.elementAt(i);
            jcl.connectionAttempt(new EventObject(this));
        }
    }

    private void alertConnectionEstablished() {
        _connected = true;
        _log.info(String.format("established connection to %s",_connectionInfo));
        for (int i = 0; i < _listeners.size(); i++) {
            final JniorProtocolConnectionListener jcl = _listeners.elementAt(i);
            jcl.connectionEstablished(new EventObject(this));
        }
    }

    /**
     * Repeated close() calls, such as one after a bad message and another after the read that then
     * fails, report the loss only once.
     */
    private void alertConnectionLost() {
        if (_connected) {
            _connected = false;
            _log.warn(String.format("lost connection from %s",_connectionInfo));
            for (int i = 0; i < _listeners.size(); i++) {
                final JniorProtocolConnectionListener jcl = _listeners.elementAt(i);
                jcl.connectionLost(new EventObject(this));
            }
        }
    }

    public int getInputStates() {
        return _inputs;
    }

    public int getOutputStates() {
        return _outputs;
    }

    public long getTime() {
        return _time;
    }

    public void start() {
        // Only the first call creates a thread; as a daemon it does not keep the JVM alive.
        if (null == _thread) {
            _thread = new Thread(this);
            _thread.setDaemon(true);
            _thread.setName(String.format("%s:%s", getClass().getName(), getName()));
            _thread.start();
        }
    }

    public void run() {
        while (!_shutdown) {
            try {
                // With no usable address the thread polls every five seconds, so an address set
                // later through setIpAddress starts the connection.
                if (null == _ipAddress || "0.0.0.0".equals(_ipAddress)) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }

                // A port of zero falls back to 9200.
                if (0 == _port) {
                    _port = 9200;
                }
                _connectionInfo = _ipAddress + ":" + _port;
                alertConnectionAttempt();
                _socket = new Socket(InetAddress.getByName(_ipAddress), _port);
                // Reads block at most ten seconds, and that timeout drives the keep-alive below.
                _socket.setSoTimeout(10000);
                _connectFailed = false;
                _connectionInfo = _ipAddress + ":" + _port + " using local " + _socket.getLocalPort();
                alertConnectionEstablished();
                _in = new DataInputStream(_socket.getInputStream());
                // Output is buffered, so each write sequence ends with flush(), as in sendMsg and
                // the keep-alive.
                _out = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream(), 4096));
                //
                // Send the login request
                //
                sendLogin();

                while (!_shutdown) {
                    //
                    // Read the header
                    //
                    try {
                        while (1 != _in.readByte()) ;
                    } catch (SocketTimeoutException ex) {
                        //
                        // Send a keep-alive and keep waiting for the header
                        //
                        _lastKeepAlive = System.currentTimeMillis();
                        // A timeout while scanning for start byte 1 writes a single unframed byte
                        // 6 and resumes scanning, so an idle link gets one keep-alive about every
                        // ten seconds.
                        _log.info("Send keep-alive");
                        _out.writeByte(6);
                        _out.flush();
                        continue;
                    } catch (InterruptedIOException iioe) {
                        // SocketTimeoutException extends InterruptedIOException, so it must be
                        // caught first; any other interruption becomes an EOFException and reaches
                        // the reconnect handler.
                        throw new EOFException();
                    }
                    if (_shutdown) {
                        _log.info("shutdown");
                        break;
                    }
                    final byte[] msg = getMsg();
                    // A null or empty payload closes the socket; the next read on the closed
                    // stream then throws, and the outer handler reconnects.
                    if (msg == null || msg.length == 0) {
                        close();
                        continue;
                    }
                    _goodConnection = true;
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
                    // The first payload byte selects the parser, which reads the rest from this
                    // in-memory copy; unknown types are logged and ignored.
                    final int msgType = in.readByte();
                    _log.info(_name + "   MsgType: " + msgType + "\r\n" + HexUtils.hexDump(msg, 0, msg.length));
                    switch (msgType) {
                        case 0x1:
                            parseMonitor(in);
                            break;
                        case 0x2:
                            parseExtendedMonitor(in);
                            break;
                        case 0x7D: // login response
                            parseLoginResponse(in);
                            break;
                    }
                }
            } catch (final Exception ex) {
                // Any failure, from a refused connect to a malformed packet, closes the socket and
                // retries after one second.
                _connectFailed = true;
                AppLog.error(ex);
                close();
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException ie) {
                }
            }
        }
        _log.error(_name + " connection ended!");
    }

    private void parseMonitor(final DataInputStream in) throws IOException {
        int n;
        int state;
        int inputs = 0;
        int outputs = 0;
        // Layout after the type byte: length-prefixed text, eight inputs of one state byte plus
        // seven skipped bytes, eight output state bytes, then an eight-byte time.
        final String modelAndVersion = readString(in);
        // Model, version and counts are parsed only while _model is null. The model is the text
        // before the first space; with no space, indexOf gives -1, substring throws, and the
        // connection restarts.
        if (null == _model) {
            //
            // Get the model number from the versionString
            //
            _model = modelAndVersion.substring(0, modelAndVersion.indexOf(" "));
            System.out.println("model: " + _model);
            //
            // Get the I/O counts and the version
            //
            _inputCount = (_model.startsWith("412")) ? 4 : (_model.startsWith("414")) ? 12 : 8;
            _outputCount = (_model.startsWith("412")) ? 12 : (_model.startsWith("414")) ? 4 : 8;
            _version = modelAndVersion.substring(modelAndVersion.indexOf(" ") + 1);
            //
            // Check for >8 IO
            //
            _hasExtendedMonitorPacket = (8 < _inputCount || 8 < _outputCount);
        }
        //
        // The input channels start from the lsb of the inputs variable
        //
        for (n = 0; n < 8; n++) {
            //
            // Read the state of this input channel
            //
            state = in.readByte();
            //
            // Add this input channel's state to what we have so far
            //
            inputs |= (state << (n));
            //
            // Skip the debounce count
            //
            in.skip(7);
        }
        // For example, states 1, 0, 1 on channels 0 to 2 and 0 elsewhere give a mask of 5.
        _inputs = inputs;
        //
        // The output channels start from the lsb of the outputs variable
        //
        for (n = 0; n < 8; n++) {
            //
            // Read the state of this output channel
            //
            state = in.readByte();
            //
            // Add this output channel's state to what we have so far
            //
            outputs |= (state << (n));
        }
        _outputs = outputs;
        //
        // Get the time
        //
        _time = in.readLong();
        // Larger models wait for the type 2 packet, so listeners see both parts of the mask
        // together.
        if (!_hasExtendedMonitorPacket) {
            //
            // Tell the listeners we have received a monitor
            //
            for (int i = 0; i < _listeners.size(); i++) {
                final JniorProtocolConnectionListener jcl = _listeners.elementAt(i);
                jcl.monitorReceived(new EventObject(this));
            }
        }
    }

    private void parseExtendedMonitor(final DataInputStream in) throws IOException {
        int state;
        // Starts from the masks stored by the last type 1 packet and ORs in extended channels from
        // bit 8 up, so a state of 1 on the fourth extended input sets bit 11.
        int inputs = _inputs;
        int outputs = _outputs;
        //
        // Get the number of inputs
        //
        final int inputCount = in.readByte();
        //
        // The extended input channels start from bit 8 of the inputs variable
        //
        for (int n = 0; n < inputCount; n++) {
            final int channel = n + 8;
            //
            // Read the state of this input channel
            //
            state = in.readByte();
            //
            // Add this input channel's state to what we have so far
            //
            inputs |= (state << channel);
            //
            // Skip the debounce count
            //
            in.skipBytes(7);
        }
        _inputs = inputs;
        //
        // The extended output channels start from bit 8 of the outputs variable
        //
        final int outputCount = in.readByte();
        for (int n = 0; n < outputCount; n++) {
            //
            // Read the state of this output channel
            //
            state = in.readByte();
            //
            // Add this output channel's state to what we have so far
            //
            outputs |= (state << (n + 8));
        }
        _outputs = outputs;
        //
        // Skip the time
        //
        in.readLong();
        //
        // Tell the listeners we have received a monitor
        //
        for (int i = 0; i < _listeners.size(); i++) {
            final JniorProtocolConnectionListener jcl = _listeners.elementAt(i);
            jcl.monitorReceived(new EventObject(this));
        }
    }

    private void parseLoginResponse(final DataInputStream in) throws IOException, InterruptedException {
        _log.info(_name + " login " + _ipAddress + ":" + _port);
        // A level of -1 is logged as a bad login; the ten-second sleep delays the retry before
        // close() forces a reconnect.
        final byte level = in.readByte();
        _log.info(_name + " login level: " + level);
        if (-1 == level) {
            _log.info(_name + " bad login");
            Thread.sleep(10000);
            close();
        }
    }

    private String readString(final DataInputStream in) throws IOException {
        // The length byte is masked to 0..255, and the bytes are decoded with the platform default
        // charset.
        final byte[] bData = new byte[in.readByte() & 0xFF];
        in.read(bData);
        return new String(bData);
    }

    private void writeString(final String str, final DataOutputStream out) throws IOException {
        // Strings shorter than 255 characters are written whole after their length byte, and
        // longer ones are cut to 255 so the length fits one unsigned byte; writeBytes keeps only
        // the low byte of each char.
        if (str.length() < 255) {
            out.writeByte(str.length());
            out.writeBytes(str);
        } else {
            out.writeByte(255);
            out.writeBytes(str.substring(0, 255));
        }
    }

    private byte[] getMsg() throws IOException {
        //
        // Read the length of the message and make sure it is valid
        //
        final int len = _in.readShort();
        System.out.println("len = " + len);
        //
        // Read the crc
        //
        final int crc = _in.readShort() & 0xFFFF;
        System.out.println("crc = " + crc);
        // Lengths outside 0..1023 are rejected, including any length field above 32767, which
        // reads as negative.
        if (0 > len || 1024 <= len) {
            _log.error(_name + " message length out of bounds: " + len);
            return null;
        }
        //
        // Read the data
        //
        final byte[] data = new byte[len];
        _in.readFully(data);
        Debug.dump(data);
        //
        // Verify the CRC
        //
        final int calculatedCrc = JANOS.CRC16(data, 0, len, 0);
        System.out.println("calculatedCrc = " + calculatedCrc);
        if (crc != calculatedCrc) {
            _log.error(_name + " CRC does not match");
            return null;
        }
        return data;
    }

    private void sendMsg(final byte[] message) throws IOException {
        // Null is ignored. Otherwise the frame is start byte 1, the length, the CRC-16 of the
        // payload and then the payload, matching what run() and getMsg read.
        if (message == null) {
            return;
        }
        // SOH
        _out.writeByte(1);
        // Packet length
        _out.writeShort(message.length);
        // CRC-16
        _out.writeShort(JANOS.CRC16(message, 0, message.length, 0));
        // Message payload
        _out.write(message);
        _out.flush();
    }

    public void close() {
        // Streams and socket are closed only if a socket was opened; the good-connection flag and
        // the connection text are reset either way.
        try {
            if (_socket != null) {
                if (_in != null) _in.close();
                if (_out != null) _out.close();
                _socket.close();
                alertConnectionLost();
            }
        } catch (IOException ex) {
            _log.error(ex);
        }
        _goodConnection = false;
        _connectionInfo = "";
    }

    private void sendLogin() {
        // Payload: type 0x7E, a zero byte, then a one-byte length and the Base64 encoding of
        // username:password.
        final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(dataBytes);
        try {
            dataOut.writeByte(LOGIN_REQUEST);
            dataOut.writeByte(0);
            final String combinedUserPassString = String.format("%s:%s", _username, _password);
            final byte[] combinedUserPassBytes = combinedUserPassString.getBytes();
            final byte[] base64EncodedBytes = Security.b64encode(combinedUserPassBytes, 0, combinedUserPassBytes.length);
            dataOut.writeByte(base64EncodedBytes.length);
            dataOut.write(base64EncodedBytes);
            // Send the login request
            sendMsg(dataBytes.toByteArray());
        } catch (final IOException ex) {
            // Rethrown unchecked so that run()'s handler closes the socket and reconnects.
            throw new RuntimeException("error sending the login", ex);
        }
    }
}
