package com.gardemex.stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric shadow standing in for Android's unix-domain sockets (android.net.LocalSocketImpl,
 * whose natives Robolectric lacks), over the JDK's unix-domain channels. It covers what
 * LocalSocket and LocalServerSocket call for a listening socket in the filesystem namespace:
 * a LocalSocket bound to a path, a LocalServerSocket made from its FileDescriptor, accept(), and
 * the accepted socket's streams and close().
 *
 * A path too long for a socket address is bound in a short temp dir and linked from the asked
 * path; a client reaches it through the link's real path.
 *
 * Each FileDescriptor handed out is a token for a JDK channel, so the LocalServerSocket built
 * from the bound socket's descriptor finds the same channel. As on Android, only the impl that
 * created a descriptor closes its channel; a LocalServerSocket made from a descriptor does not.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    /** The channel behind a descriptor token: a bound server channel or a connected one. */
    private static class Endpoint {
        LocalSocketAddress address;
        ServerSocketChannel server;
        SocketChannel channel;
        InputStream in;
        OutputStream out;
        /** Where a socket with an overlong path really is, or null. */
        Path alias;
    }

    /**
     * Longer paths are linked. A unix socket address holds 108 bytes with the closing NUL, and
     * the JDK takes at most 106; this leaves room.
     */
    private static final int MAX_SOCKET_PATH = 100;

    private static final Map<FileDescriptor, Endpoint> ENDPOINTS =
            Collections.synchronizedMap(new WeakHashMap<FileDescriptor, Endpoint>());

    @RealObject
    private Object realImpl;

    private FileDescriptor fd() {
        return ReflectionHelpers.getField(realImpl, "fd");
    }

    private Endpoint endpoint() throws IOException {
        FileDescriptor fd = fd();
        Endpoint endpoint = fd == null ? null : ENDPOINTS.get(fd);
        if (endpoint == null) {
            throw new IOException("socket not created");
        }
        return endpoint;
    }

    /** Gives the impl a new descriptor token; the channel comes with bind or accept. */
    private static void newDescriptor(Object impl, Endpoint endpoint) {
        FileDescriptor fd = new FileDescriptor();
        ENDPOINTS.put(fd, endpoint);
        ReflectionHelpers.setField(impl, "fd", fd);
        ReflectionHelpers.setField(impl, "mFdCreatedInternally", true);
    }

    @Implementation
    protected void create(int sockType) throws IOException {
        if (fd() != null) {
            throw new IOException("LocalSocketImpl already has an fd");
        }
        newDescriptor(realImpl, new Endpoint());
    }

    @Implementation
    protected void bind(LocalSocketAddress endpointAddress) throws IOException {
        Endpoint endpoint = endpoint();
        if (endpointAddress.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only the filesystem namespace is supported here");
        }
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        Path path = Paths.get(endpointAddress.getName());
        if (endpointAddress.getName().getBytes(StandardCharsets.UTF_8).length > MAX_SOCKET_PATH) {
            // Robolectric's per-test data dirs can make a path longer than a socket address
            // holds: the socket is then made in a short temp dir and linked from the asked path.
            endpoint.alias = Files.createTempDirectory("lsock").resolve("s");
            server.bind(UnixDomainSocketAddress.of(endpoint.alias));
            Files.createSymbolicLink(path, endpoint.alias);
        } else {
            // The JDK binds and listens in one step; listen() below then has nothing left to do.
            server.bind(UnixDomainSocketAddress.of(path));
        }
        endpoint.server = server;
        endpoint.address = endpointAddress;
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (endpoint().server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected LocalSocketAddress getSockAddress() throws IOException {
        return endpoint().address;
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        Endpoint endpoint = endpoint();
        if (endpoint.server == null) {
            throw new IOException("socket not listening");
        }
        Endpoint accepted = new Endpoint();
        accepted.channel = endpoint.server.accept();
        accepted.address = endpoint.address;
        newDescriptor(s, accepted);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final Endpoint endpoint = endpoint();
        synchronized (endpoint) {
            if (endpoint.channel == null) {
                throw new IOException("socket not connected");
            }
            if (endpoint.in == null) {
                // Own streams over the channel: the JDK's Channels streams would make a write
                // wait for a blocked read.
                endpoint.in = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        byte[] one = new byte[1];
                        int n = read(one, 0, 1);
                        return n <= 0 ? -1 : one[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (len == 0) {
                            return 0;
                        }
                        return endpoint.channel.read(ByteBuffer.wrap(b, off, len));
                    }
                };
            }
            return endpoint.in;
        }
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final Endpoint endpoint = endpoint();
        synchronized (endpoint) {
            if (endpoint.channel == null) {
                throw new IOException("socket not connected");
            }
            if (endpoint.out == null) {
                endpoint.out = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                        while (buffer.hasRemaining()) {
                            endpoint.channel.write(buffer);
                        }
                    }
                };
            }
            return endpoint.out;
        }
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (realImpl) {
            FileDescriptor fd = fd();
            if (fd == null) {
                return;
            }
            boolean owner = ReflectionHelpers.getField(realImpl, "mFdCreatedInternally");
            ReflectionHelpers.setField(realImpl, "fd", null);
            if (!owner) {
                return;
            }
            Endpoint endpoint = ENDPOINTS.remove(fd);
            if (endpoint != null) {
                if (endpoint.server != null) {
                    endpoint.server.close();
                }
                if (endpoint.alias != null) {
                    Files.deleteIfExists(endpoint.alias);
                    Files.deleteIfExists(endpoint.alias.getParent());
                }
                if (endpoint.channel != null) {
                    endpoint.channel.close();
                }
            }
        }
    }
}
