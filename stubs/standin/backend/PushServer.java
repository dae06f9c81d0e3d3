package standin.backend;

import com.zentano.pcproto.PcBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's TCP push channel, frames as pctcp writes and reads them: 0xFE, 4-byte
 * length of what follows, header length, options, 2-byte cmd, 8-byte seq, protobuf body.
 * cmd 1 login (BaseRequest) is answered by cmd 2 (BaseResponse: 0, 1054 for a token that a later
 * sign-in replaced, 1007 otherwise); cmd 3 beats are taken; cmd 4 kicks; cmd 5 carries an Update.
 */
public class PushServer {
    private final State state;
    /** userId -> the socket of its logged-in connection */
    private final Map<Long, Conn> online = new ConcurrentHashMap<>();
    private ServerSocket server;

    PushServer(State state) {
        this.state = state;
    }

    static class Conn {
        final Socket socket;
        final String deviceId;

        Conn(Socket socket, String deviceId) {
            this.socket = socket;
            this.deviceId = deviceId;
        }
    }

    int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Thread r = new Thread(() -> serve(s), "standin-push-" + s.getPort());
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-push");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : online.values()) {
            close(c.socket);
        }
        online.clear();
    }

    public boolean isOnline(long userId) {
        return online.containsKey(userId);
    }

    public int onlineCount() {
        return online.size();
    }

    private void serve(Socket s) {
        long userId = 0;
        try {
            InputStream in = s.getInputStream();
            byte[] head = new byte[5];
            while (true) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                if (b != 0xFE) {
                    continue;
                }
                readFully(in, head, 1, 4);
                int length = ((head[1] & 0xFF) << 24) | ((head[2] & 0xFF) << 16) | ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
                if (length < 12 || length > 1 << 20) {
                    continue;
                }
                byte[] rest = new byte[length];
                readFully(in, rest, 0, length);
                int headerLength = rest[0] & 0xFF;
                int cmd = ((rest[2] & 0xFF) << 8) | (rest[3] & 0xFF);
                byte[] body = Arrays.copyOfRange(rest, Math.min(1 + headerLength, length), length);
                if (cmd == 1) {
                    PcBase.BaseRequest base = PcBase.BaseRequest.parseFrom(body);
                    int code;
                    synchronized (state) {
                        code = state.tcpLoginCode(base);
                    }
                    if (code == 0) {
                        userId = base.getUserId();
                        Conn old = online.put(userId, new Conn(s, base.getDeviceId()));
                        if (old != null && old.socket != s) {
                            close(old.socket);
                        }
                    }
                    // A code-0 BaseResponse serializes to nothing, and the client drops a frame with
                    // no body, so the answer always carries a message.
                    send(s, 2, PcBase.BaseResponse.newBuilder().setCodeValue(code)
                            .setMessage(code == 0 ? "ok" : "login refused").build().toByteArray());
                }
                // cmd 3 (beat) needs no answer
            }
        } catch (IOException e) {
            // dropped
        } finally {
            Conn c = online.get(userId);
            if (c != null && c.socket == s) {
                online.remove(userId, c);
            }
            close(s);
        }
    }

    /** Sends an Update frame (cmd 5) when the user is connected. */
    boolean sendUpdate(long userId, byte[] update) {
        Conn c = online.get(userId);
        if (c == null) {
            return false;
        }
        return send(c.socket, 5, update);
    }

    /** Kicks the user's connection (cmd 4) unless it is on the given device. */
    void kick(long userId, String exceptDeviceId) {
        Conn c = online.get(userId);
        if (c != null && !c.deviceId.equals(exceptDeviceId)) {
            // with a body, as the client drops a frame without one
            send(c.socket, 4, PcBase.BaseResponse.newBuilder().setCodeValue(1054).setMessage("signed in elsewhere").build().toByteArray());
            online.remove(userId, c);
            close(c.socket);
        }
    }

    private static boolean send(Socket s, int cmd, byte[] body) {
        int n = body == null ? 0 : body.length;
        byte[] f = new byte[17 + n];
        int dataLength = 12 + n;
        f[0] = (byte) 0xFE;
        f[1] = (byte) (dataLength >> 24);
        f[2] = (byte) (dataLength >> 16);
        f[3] = (byte) (dataLength >> 8);
        f[4] = (byte) dataLength;
        f[5] = 11;
        f[7] = (byte) (cmd >> 8);
        f[8] = (byte) cmd;
        if (n > 0) {
            System.arraycopy(body, 0, f, 17, n);
        }
        synchronized (s) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(f);
                out.flush();
                // lets the client read each frame before the next write or a close
                Thread.sleep(20);
                return true;
            } catch (IOException | InterruptedException e) {
                return false;
            }
        }
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("closed");
            }
            off += n;
            len -= n;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
