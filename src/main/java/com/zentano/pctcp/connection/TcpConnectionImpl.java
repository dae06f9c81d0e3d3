/*
 * Keeps one TCP link to a server for one user and turns its byte stream into protobuf messages.
 * connectTcp starts a read loop on a two-thread scheduled pool. The loop opens the socket, sends a
 * login frame, then joins incoming bytes into whole frames and decodes each one in readData. A
 * successful login reply starts an 11-second heartbeat. A failed one retries after 2 s or, for a
 * login from another device when kick listeners exist, disconnects like a kick. Update frames go
 * to the update listener, and a loop that ends without its stop flag reconnects after 2 s. Each
 * loop owns its own AtomicBoolean and socket, and the socket field changes only under the instance
 * lock, so an old loop's teardown leaves a newer connection alone.
 */
package com.zentano.pctcp.connection;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcErrorcode;
import com.zentano.pcproto.PcMsg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpConnectionImpl implements ITcpConnection {

    private static final String TAG = "TcpConnectionImpl";
    /**
     * Stored by init; host and port are read when a loop opens its socket, and user id and request
     * are read on each login.
     */
    private String tcpHost;
    private int tcpPort;
    private long userId;
    private PcBase.BaseRequest baseRequest;
    /**
     * Written only under the instance lock but read without it by sendData on pool threads, hence
     * volatile; null while no loop holds a connection.
     */
    private volatile Socket socket;
    /**
     * Runs the read loop, cleanup, heartbeat and delayed retries; it is set to null after each
     * disconnect shuts it down, and the next connect or reconnect makes a new one.
     */
    private ScheduledExecutorService pool;
    // copied on write: the read loop walks it while a sign-in or sign-out swaps the listener
    private List<IUpdateListener> observers = new CopyOnWriteArrayList<>();
    /**
     * Several kick listeners may be held, duplicates included, unlike the single update listener;
     * each entry gets onKicked once per kick.
     */
    private List<OnKickedListener> kickObservers = new ArrayList<>();
    /**
     * The stream last taken from the socket by sendData, cleared together with the socket in
     * cleanSocket.
     */
    private OutputStream outputStream = null;
    /** The current loop's flag; a connect after a disconnect gives the new loop a fresh one. */
    private volatile AtomicBoolean interrupt = new AtomicBoolean(false);
    /**
     * Heartbeat that sends a beat command with no body, a 17-byte frame. A disconnect's pool
     * shutdown ends its periodic runs, because ScheduledThreadPoolExecutor cancels periodic tasks
     * on shutdown by default.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Logger.i(TAG + " send beat in task...  socket = " + socket);
            sendData(IConfig.cmdBeat, null);
        }
    };

    /**
     * Only stores the values; nothing connects until connectTcp.
     */
    @Override
    public void init(String tcpHost, int tcpPort, long userId, PcBase.BaseRequest baseRequest) {
        Logger.i(TAG + " init host = " + tcpHost + " port = " + tcpPort + " userId = " + userId);
        this.tcpHost = tcpHost;
        this.tcpPort = tcpPort;
        this.userId = userId;
        this.baseRequest = baseRequest;
    }

    /**
     * Returns at once and connects on a pool thread. It is synchronized with socket installation
     * and cleanSocket, so its check sees a settled socket field.
     */
    @Override
    public synchronized void connectTcp() {
        Logger.i(TAG + " connectTcp");
        // A non-null socket means a loop already owns a connection, unless a disconnect is tearing
        // that loop down.
        if (socket != null && !interrupt.get()) {
            return;
        }
        // After a disconnect the old flag stays true, so the old loop still stops, while the new
        // loop gets a fresh false flag.
        if (interrupt.get()) {
            interrupt = new AtomicBoolean(false);
        }
        // Captured so the loop keeps checking its own flag even after a later connect swaps the
        // field.
        final AtomicBoolean stop = interrupt;
        // Null on first use and after any disconnect, which shuts the old pool down and drops it.
        if (pool == null) {
            pool = Executors.newScheduledThreadPool(2);
        }
        if (pool != null) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    initSocket(stop);
                }
            });
        }
    }

    /**
     * Stops the current loop and schedules its socket's close. isUserAction true also drops the
     * update listener; reconnect passes false to keep it so updates resume.
     */
    @Override
    public void disConnectTcp(boolean isUserAction) {
        Logger.i(TAG + " disConnectTcp start auto = " + isUserAction);
        // Set first so the loop's finally block sees the stop and does not reconnect.
        interrupt.compareAndSet(false, true);
        if (pool != null) {
            // The socket of now: a connect right after this may already have opened a new one.
            final Socket old = socket;
            // Submitted before shutdown because a shut-down executor rejects new tasks; shutdown
            // lets this cleanup and a running loop finish and does not interrupt them.
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG + " disConnectTcp clean socket");
                    cleanSocket(old);
                }
            });
            Logger.i(TAG + " disConnectTcp pool shutdown");
            pool.shutdown();
            // Cleared so the next connect or reconnect builds a fresh pool.
            pool = null;
        }

        if (isUserAction) {
            observers.clear();
        }
    }

    /**
     * Clears first, so only the latest listener stays registered.
     */
    @Override
    public void registerUpdateListener(IUpdateListener listener) {
        observers.clear();
        observers.add(listener);
    }

    @Override
    public void unregisterUpdateListener(IUpdateListener listener) {
        observers.remove(listener);
    }

    /**
     * true adds and false removes the first equal entry; the ArrayList keeps duplicates.
     */
    @Override
    public void registerOnKickedListener(OnKickedListener listener, boolean isRegister) {
        if (isRegister) {
            kickObservers.add(listener);
        } else {
            kickObservers.remove(listener);
        }
    }

    /**
     * Runs one connection's whole life on a pool thread: connect, login, read until stopped, end
     * of stream or error, then clean up and, unless stopped, reconnect.
     */
    private void initSocket(AtomicBoolean stop) {
        Socket s = null;
        try {
            Logger.i(TAG + " connectTcp start init socket");
            // Blocking connect; a refused or unreachable host throws into the catch, and the
            // finally retries after 2 s unless stopped.
            s = new Socket(tcpHost, tcpPort);
            // No Nagle delay, so small frames such as beats go out at once; keep-alive lets the
            // system probe an idle link.
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            synchronized (this) {
                // A loop stopped while connecting leaves the field to a newer one.
                if (stop.get()) {
                    return;
                }
                socket = s;
            }
            // Runs after the field is set, since sendData writes through the socket field. With no
            // user id or request no login frame is sent, but reading still starts.
            login();
            InputStream inputStream = s.getInputStream();
            // Reads are 1024 bytes at most; a longer frame spans several reads and is joined
            // through pending.
            byte[] bytes = new byte[1024];
            int count;
            // stop is checked only between reads. A blocked read ends when cleanSocket closes
            // the socket. Whole frames are parsed; an unfinished frame carries over to the next
            // read.
            byte[] pending = new byte[0];
            while (!stop.get() && (count = inputStream.read(bytes)) != -1) {
                // the carried bytes followed by only the bytes filled by this read
                byte[] buf = Arrays.copyOf(pending, pending.length + count);
                System.arraycopy(bytes, 0, buf, pending.length, count);
                // Example: a 37-byte frame plus the first 3 bytes of the next gives used 37, so
                // the frame is decoded and the 3 bytes carry over.
                int used = completeLength(buf);
                if (used > 0) {
                    readData(Arrays.copyOf(buf, used));
                }
                // Holds what remains after used; it is empty when no start byte follows the last
                // whole frame, since completeLength then counts every byte.
                pending = Arrays.copyOfRange(buf, used, buf.length);
            }
            Logger.i(TAG + " connectTcp read data out");
        } catch (Throwable e) {
            Logger.e(TAG + " connectTcp exception " + e.toString());
        } finally {
            Logger.i(TAG + " connectTcp finally clean socket, interrupt is " + stop.get());
            // Closes this loop's own socket; the field is cleared only if it still holds that
            // socket.
            cleanSocket(s);
            // A stop flag set by a disconnect, a kick or a stale start means no retry; otherwise a
            // dropped link or error reconnects.
            if (!stop.get()) {
                reconnect();
            }
        }
    }

    /**
     * Closes the given loop's socket, and its streams with it. The fields are cleared only while
     * they still hold it, so an old loop's cleanup leaves a newer connection alone.
     */
    private synchronized void cleanSocket(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                Logger.e(TAG + " cleanSocket socket exception = " + e.toString());
            }
        }
        if (socket == s) {
            socket = null;
            outputStream = null;
        }
    }

    /**
     * Tears down the current pool through disConnectTcp(false), which keeps the update listener,
     * then schedules connectTcp in 2 s on a new pool. It runs on the old pool's thread, which
     * shutdown lets finish.
     */
    private void reconnect() {
        Logger.i(TAG + " reconnect start");
        disConnectTcp(false);
        if (pool == null) {
            pool = Executors.newScheduledThreadPool(2);
            // A disconnect within the 2 s shuts this pool down, and the retry is then dropped
            // rather than connecting as the user who signed out.
            ((ScheduledThreadPoolExecutor) pool).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        if (pool != null) {
            pool.schedule(new Runnable() {
                @Override
                public void run() {
                    connectTcp();
                }
            }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends the serialized base request as the login body. It is skipped when the user id is not
     * positive or no request was given, which leaves the connection open without a login.
     */
    private void login() {
        if (userId <= 0) {
            Logger.e(TAG + " login return because userId is " + userId);
            return;
        }
        if (baseRequest == null) {
            Logger.e(TAG + " login return because baseRequest is null");
            return;
        }
        Logger.i(TAG + " login start");
        sendData(IConfig.cmdLogin, baseRequest.toByteArray());
    }

    /**
     * Retries login on the same socket after 2 s; does nothing once a disconnect has cleared the
     * pool.
     */
    private void relogin() {
        Logger.i(TAG + " relogin start ");
        if (pool != null) {
            pool.schedule(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends one beat now, then one every 11 s starting 11 s later, until the pool is shut down.
     */
    private void startSendBeat() {
        Logger.i(TAG + " startSendBeat...");
        sendData(IConfig.cmdBeat, null);
        if (pool != null) {
            pool.scheduleAtFixedRate(task, 11, 11, TimeUnit.SECONDS);
        }
    }

    /**
     * Called from pool threads by the read loop's login, by relogin and by the heartbeat; a write
     * error is only logged and the frame is lost.
     */
    private void sendData(int cmd, byte[] data) {
        if (socket != null && socket.isConnected()) {
            try {
                // Sends with no connected socket are dropped silently.
                outputStream = socket.getOutputStream();
                outputStream.write(obtainSendData(cmd, data));
                outputStream.flush();
            } catch (Exception e) {
                Logger.e(TAG + " sendData cmd = " + cmd + " exception " + e.toString());
            }
        }
    }

    /**
     * Decodes one or more frames starting at the first start byte. The read loop calls it with
     * whole frames, and it calls itself with what follows each frame.
     */
    private void readData(byte[] bytes) {
        if (bytes == null) {
            Logger.e(TAG + " readData return because bytes is null");
            return;
        }
        Logger.i(TAG + " readData length is " + bytes.length);
        // Bytes before the first start byte are skipped; with no start byte the input is ignored.
        int start = getStartIndex(bytes);
        if (start < 0) {
            return;
        }
        byte[] data = Arrays.copyOfRange(bytes, start, bytes.length);
        // Shorter than the 17-byte header: dropped, together with anything after it.
        if (data.length < IConfig.MIN_LENGTH) {
            Logger.e(TAG + " readData return because data length is " + data.length);
            return;
        }
        // Big-endian length at bytes 1-4, counting every byte after those four.
        int length = (byteToInt(data[1]) << 24) + (byteToInt(data[2]) << 16) + (byteToInt(data[3]) << 8)
                + byteToInt(data[4]);
        int headerLength = byteToInt(data[5]);
        // The body begins after byte 5 and the header it sizes: 6 + 11 = 17 for frames built by
        // obtainSendData.
        int dataStart = 6 + headerLength;
        // Inclusive index of the last byte: a frame is 5 + length bytes, so for length 32 the
        // frame spans 0..36 and dataEnd is 36.
        int dataEnd = length + 3 + 1;
        Logger.i(TAG + " readData length = " + length + " headLength = " + headerLength +
                " dataStartIndex = " + dataStart + " dataEndIndex = " + dataEnd + "  data.length = " + data.length);
        // A frame reaching past the data, or a header longer than the frame, is dropped together
        // with everything after it.
        if (dataEnd > data.length || dataStart > dataEnd) {
            Logger.e(TAG + " readData return because dataStartIndex = " + dataStart +
                    " dataEndIndex = " + dataEnd + " length = " + data.length);
            return;
        }
        // Big-endian command at bytes 7-8.
        int cmd = (byteToInt(data[7]) << 8) + byteToInt(data[8]);
        switch (cmd) {
            // An echoed login command is only logged.
            case IConfig.cmdLogin:
                Logger.i(TAG + " readData cmd = " + cmd + " is IConfig.cmdLogin");
                break;
            case IConfig.cmdLoginRes:
                Logger.i(TAG + " readData cmd = " + cmd + " is IConfig.cmdLoginRes");
                // Ensures index dataEnd exists before copying up to it.
                if (dataEnd > data.length - 1) {
                    Logger.e(TAG + " readData cmdLoginRes return here dataEndIndex = " + dataEnd + " data.length = " + data.length);
                    return;
                }
                // The body is dataStart..dataEnd inclusive: 17..36 gives 20 bytes.
                byte[] loginBytes = Arrays.copyOfRange(data, dataStart, dataEnd + 1);
                try {
                    PcBase.BaseResponse baseResponse = PcBase.BaseResponse.parseFrom(loginBytes);
                    // Non-zero default, so a missing response takes the relogin branch.
                    int code = 400;
                    if (baseResponse != null) {
                        code = baseResponse.getCodeValue();
                    }
                    if (code == 0) {
                        startSendBeat();
                    } else if (code == PcErrorcode.ErrorCode.UserHasLoginedInOnAnotherDevice_VALUE) {
                        Logger.i(TAG + " readData code is UserHasLoginedInOnAnotherDevice");
                        // With no kick listener to tell, the login is retried in 2 s instead.
                        if (kickObservers == null || kickObservers.isEmpty()) {
                            relogin();
                            break;
                        }
                        // Disconnects as a user action before the callbacks, so the loop stops
                        // without reconnecting and the update listener is dropped.
                        disConnectTcp(true);
                        for (OnKickedListener kickedListener : kickObservers) {
                            if (kickedListener != null) {
                                kickedListener.onKicked();
                            }
                        }
                    } else {
                        relogin();
                    }
                } catch (Exception e) {
                    // A body that fails to parse is only logged, and no retry follows.
                    Logger.e(TAG + " readData cmdLoginRes exception parse base response exception = "
                            + e.toString());
                }
                break;
            // The kick frame's body is not read; the same teardown and callbacks as a login
            // conflict follow.
            case IConfig.cmdKickedByServer:
                Logger.i(TAG + " readData cmd = " + cmd + " is IConfig.cmdKickedByServer");
                disConnectTcp(true);
                for (OnKickedListener kickedListener : kickObservers) {
                    if (kickedListener != null) {
                        kickedListener.onKicked();
                    }
                }
                break;
            case IConfig.cmdUpdate:
                Logger.i(TAG + " readData cmd = " + cmd + " is IConfig.cmdUpdate");
                if (dataEnd > data.length - 1) {
                    Logger.e(TAG + " readData cmdUpdate return because dataEndIndex = " + dataEnd + " data.length = " + data.length);
                    return;
                }
                byte[] updateBytes = Arrays.copyOfRange(data, dataStart, dataEnd + 1);
                try {
                    PcMsg.Update updateMsg = PcMsg.Update.parseFrom(updateBytes);
                    if (updateMsg != null) {
                        // Listeners run on the read-loop thread, so a slow one delays the next
                        // frame.
                        for (IUpdateListener observer : observers) {
                            if (observer != null) {
                                observer.onReceiveUpdate(updateMsg);
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    Logger.e(TAG + " readData cmdUpdate exception parse base response exception = " + e.toString());
                }
                break;
            default:
                break;
        }
        // Bytes after this frame are decoded by a recursive call, one level per frame; the early
        // returns above skip them.
        if (dataEnd < data.length - 1) {
            readData(Arrays.copyOfRange(data, dataEnd + 1, data.length));
        }
    }

    /**
     * Returns how many leading bytes of buf hold whole frames; the rest waits for more bytes.
     */
    private int completeLength(byte[] buf) {
        // Start of the bytes not yet counted; each loop pass moves it past one whole frame.
        int used = 0;
        while (true) {
            int start = -1;
            for (int i = used; i < buf.length; i++) {
                if (byteToInt(buf[i]) == IConfig.START_FLAG) {
                    start = i;
                    break;
                }
            }
            // No start byte left: the rest counts as used and goes to readData, which skips it, so
            // nothing carries over.
            if (start < 0) {
                return buf.length;
            }
            // Fewer than 5 bytes means the length field is not complete yet, so this frame waits
            // for the next read.
            if (buf.length - start < 5) {
                return start;
            }
            // Frame end is start + 5 + the length field, computed in long so a length with its top
            // bit set stays positive; for start 0 and length 32 the end is 37.
            long end = start + 5L + (((long) byteToInt(buf[start + 1]) << 24) | (byteToInt(buf[start + 2]) << 16)
                    | (byteToInt(buf[start + 3]) << 8) | byteToInt(buf[start + 4]));
            // Incomplete frame: keep it from its start byte for the next read.
            if (end > buf.length) {
                return start;
            }
            // Whole frame; continue scanning after it.
            used = (int) end;
        }
    }

    /**
     * Index of the first start byte, or -1 if there is none.
     */
    private int getStartIndex(byte[] bytes) {
        int index = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (byteToInt(bytes[i]) == IConfig.START_FLAG) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Builds one frame: start byte, 4-byte length, header length 11, options 0, 2-byte command,
     * 8-byte seq, then the body. A 20-byte body gives dataLength 32 and a 37-byte array; a null
     * body gives a 17-byte frame.
     */
    private byte[] obtainSendData(int cmd, byte[] data) {
        int length = data == null ? 0 : data.length;
        int headerLength = 11; // options flags, cmd and seq
        int dataLength = length + 1 + headerLength; // header length byte, header and body
        // The seq field carries the user id, the same on every frame.
        long seq = userId;
        byte[] bytes = new byte[5 + dataLength];

        bytes[0] = (byte) IConfig.START_FLAG;
        //int4 data length            1-4
        bytes[1] = (byte) ((dataLength >> 24) & 0xFF);
        bytes[2] = (byte) ((dataLength >> 16) & 0xFF);
        bytes[3] = (byte) ((dataLength >> 8) & 0xFF);
        bytes[4] = (byte) (dataLength & 0xFF);
        //int1 header data length    5
        bytes[5] = (byte) headerLength;
        //int1 options flags         6
        bytes[6] = (byte) 0;
        //int2 cmd                   7-8
        bytes[7] = (byte) ((cmd >> 8) & 0xFF);
        bytes[8] = (byte) (cmd & 0xFF);
        //int8 seq                   9-16
        bytes[9] = (byte) ((seq >> 56) & 0xFF);
        bytes[10] = (byte) ((seq >> 48) & 0xFF);
        bytes[11] = (byte) ((seq >> 40) & 0xFF);
        bytes[12] = (byte) ((seq >> 32) & 0xFF);
        bytes[13] = (byte) ((seq >> 24) & 0xFF);
        bytes[14] = (byte) ((seq >> 16) & 0xFF);
        bytes[15] = (byte) ((seq >> 8) & 0xFF);
        bytes[16] = (byte) (seq & 0xFF);
        //data from 17 to end.
        for (int i = 0; i < length; i++) {
            bytes[i + 17] = data[i];
        }
        return bytes;
    }

    /**
     * Masks to 0..255 so a signed byte such as -2 compares equal to START_FLAG's 254.
     */
    private int byteToInt(byte b) {
        return b & 0xFF;
    }
}
