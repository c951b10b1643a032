package com.gardemex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Robolectric shadow standing in for the tun device behind VpnService.Builder, which Robolectric
 * lacks: the builder takes addresses and routes, and establish() hands out the read end of a pipe as the tun's descriptor. A test can make
 * establish() return null, as Android does when the VPN cannot be set up.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static boolean establishReturnsNull;
    private static ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    /** The pipe's write end, kept open while the tun is in use. */
    private ParcelFileDescriptor writeEnd;

    /** Test switch: establish() returns null while set; the test that sets it clears it. */
    public static void setEstablishReturnsNull(boolean returnsNull) {
        establishReturnsNull = returnsNull;
    }

    /** Android's own parses the address with a libcore call the JDK lacks; a pipe needs none. */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (establishReturnsNull) {
            return null;
        }
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException("cannot create the tun pipe", e);
        }
        writeEnd = pipe[1];
        // The tun established before is no longer in use.
        if (lastEstablished != null) {
            try {
                lastEstablished.writeEnd.close();
            } catch (IOException e) {
                // already closed
            }
        }
        lastEstablished = this;
        return pipe[0];
    }
}
