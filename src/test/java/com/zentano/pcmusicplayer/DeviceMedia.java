package com.zentano.pcmusicplayer;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * The device's media parts, which the test host plays. Its media session service (Robolectric has
 * none, so a controller's commands reached no session): each session's controller hands a command on
 * to that session's callback with the caller's pid and uid, as the system's session record does (play
 * to onPlay, sendCustomAction to onCustomAction). Its decoder: MediaPlayer reads a data source (a
 * file or an http(s) URL) as an MP4/3GPP container and takes the duration from its movie header; a
 * source that cannot be read or holds no such header fails in setDataSource.
 */
public final class DeviceMedia {
    private DeviceMedia() {
    }

    public static void install(Context context) {
        try {
            replaceService(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String at = ReflectionHelpers.getField(source, "dataSource");
            try (InputStream in = at.startsWith("http") ? new URL(at).openStream() : new FileInputStream(at.replaceFirst("^file://", ""))) {
                long ms = duration(new DataInputStream(in), Long.MAX_VALUE);
                return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The device's audio capture, whose size range and rate Visualizer reads from its native part (a test's @Config shadow). */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** Walks the boxes to moov/mvhd: duration over time scale, in ms; -1 without one. */
    private static long duration(DataInputStream in, long left) throws IOException {
        while (left >= 8) {
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
            if (size < 8 || size > left) {
                return -1;
            }
            left -= size;
            if (type.equals("moov")) {
                return duration(in, size - 8);
            }
            if (type.equals("mvhd")) {
                boolean v1 = in.readInt() >>> 24 == 1;
                in.readFully(new byte[v1 ? 16 : 8]);
                long scale = in.readInt() & 0xffffffffL;
                long units = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return scale == 0 ? -1 : units * 1000 / scale;
            }
            in.readFully(new byte[(int) size - 8]);
        }
        return -1;
    }

    private static void replaceService(Context context) throws Exception {
        MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, proxy("android.media.session.ISessionManager", (p, m, a) -> {
            if (!m.getName().equals("createSession")) {
                return none(m);
            }
            final Object callback = a[1];
            final Object controller = proxy("android.media.session.ISessionController", (p2, m2, a2) -> handOn(callback, m2, a2));
            return proxy("android.media.session.ISession", (p3, m3, a3) -> m3.getName().equals("getController") ? controller : none(m3));
        }));
    }

    private static Object handOn(Object callback, Method m, Object[] a) throws Exception {
        String command = m.getName().replaceFirst("^send", "");
        String name = "on" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        int n = a == null ? 0 : a.length;
        for (Method target : callback.getClass().getMethods()) {
            if (n > 0 && target.getName().equals(name) && target.getParameterTypes().length == n + 2) {
                Object[] args = new Object[n + 2];
                args[0] = a[0];
                args[1] = Process.myPid();
                args[2] = Process.myUid();
                System.arraycopy(a, 1, args, 3, n - 1);
                return target.invoke(callback, args);
            }
        }
        return none(m);
    }

    private static Object proxy(String type, final InvocationHandler handler) throws Exception {
        final Binder binder = new Binder();
        Class<?> cls = Class.forName(type);
        return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? binder.hashCode() : type;
            }
            return handler.invoke(p, m, a);
        });
    }

    /** What an unanswered call gives back: nothing, zero or false. */
    private static Object none(Method m) {
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return false;
        if (r == long.class) return 0L;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        return null;
    }
}
