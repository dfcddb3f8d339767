/*
 * Resolves host names for the HTTP client and opens a TCP socket to the first address that
 * answers. resolve asks the system resolver and, for a few listed hosts, falls back to fixed
 * literal addresses when the lookup fails or returns only a private or link-local address; it then
 * orders the result by address family. lookup serves as the OkHttp Dns hook with IPv4 first.
 * connectFastestSocket resolves with IPv6 first, starts several non-blocking connects, polls them,
 * keeps the first that completes and closes the rest.
 */
package de.jalvivik.monorail;

import com.squareup.okhttp.Dns;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

/**
 * DNS client with fallback support.
 * <p/>
 * Features
 * -- fallback to fixed IP for some important domains
 * -- supports parallel attempts for faster connections
 */
public class DnsClient implements Dns {

    DnsClient() {
    }

    /**
     * OkHttp calls this for each connection; passing false puts IPv4 addresses ahead of IPv6 ones.
     */
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        return Arrays.asList(resolve(host, false));
    }

    /**
     * Resolves a host name, using fixed fallback addresses for some domains.
     *
     * @param host     name
     * @param reversed return ipv6 first
     * @return result of resolver
     * @throws UnknownHostException
     */
    public static InetAddress[] resolve(String host, boolean reversed) throws UnknownHostException {
        // Reported as a failed lookup rather than a NullPointerException, so callers only need to
        // handle UnknownHostException.
        if (host == null) {
            throw new UnknownHostException("host == null");
        }

        // system resolver
        InetAddress[] result = null;
        try {
            result = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            // The fallback only covers the hosts listed in fallbackResolver; for any other host it
            // returns null and the original lookup error is rethrown.
            result = fallbackResolver(host);
            if (result == null || result.length == 0) {
                throw e;
            }
        }
        // a single site-local or link-local address for our own hosts is replaced by the fixed fallback
        if (result.length == 1 && host.endsWith(".monorail.example") && (result[0].isSiteLocalAddress() || result[0].isLinkLocalAddress())) {
            InetAddress[] fb = fallbackResolver(host);
            if (fb != null && fb.length > 0) return fb;
        }
        // Two passes give a stable partition by family; each address lands in exactly one pass, so
        // the array is filled completely. With reversed false, [v6a, v4b, v6c] becomes [v4b, v6a,
        // v6c].
        InetAddress[] newResult = new InetAddress[result.length];
        int pos = 0;
        for (InetAddress res : result) {
            boolean ip4 = res instanceof Inet4Address;
            if (ip4 ^ reversed) {
                newResult[pos++] = res;
            }
        }
        for (InetAddress res : result) {
            boolean ip4 = res instanceof Inet4Address;
            if (!(ip4 ^ reversed)) {
                newResult[pos++] = res;
            }
        }

        return newResult;
    }

    public static Socket connectFastestSocket(String host, int port) throws IOException {
        final InetAddress[] addresses = resolve(host, true);
        if (addresses.length == 0) {
            return null;
        }
        // Caps the parallel attempts: with 7 addresses only the first 4 in resolve order are
        // tried, and the others are never used.
        int max = 4;
        SocketChannel[] socks = new SocketChannel[addresses.length <= max ? addresses.length : max];

        // try to connect in parallel
        SocketChannel socket = null;
        IOException exception = null;
        for (int i = 0; i < socks.length; i++) {
            socks[i] = SocketChannel.open();
            socks[i].configureBlocking(false);
            try {
                // In non-blocking mode connect returns at once; finishConnect later tells whether
                // the handshake is done.
                socks[i].connect(new InetSocketAddress(addresses[i], port));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
                // After a 100 ms grace period, a connection that already finished ends the
                // staggered start early.
                if (socks[i] != null && socks[i].finishConnect() && socks[i].isConnected()) {
                    socket = socks[i];
                    break;
                }
            } catch (IOException e) {
                // A failed channel is nulled so later loops skip it, and its error is kept as the
                // last one seen.
                exception = e;
                socks[i] = null;
            }
        }

        // Polls every 300 ms for at most 30 rounds, about 9 seconds on top of the staggered start.
        int maxSteps = 30;
        int step = 0;
        while (socket == null && step++ < maxSteps) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // ignore
            }
            for (int i = 0; i < socks.length; i++) {
                try {
                    if (socks[i] != null && socks[i].finishConnect() && socks[i].isConnected()) {
                        socket = socks[i];
                        break;
                    }
                } catch (IOException e) {
                    exception = e;
                    socks[i] = null;
                }
            }
        }

        // Every pending or connected channel except the winner is closed so no socket is left
        // open.
        for (int i = 0; i < socks.length; i++) {
            if (socks[i] != null && socks[i] != socket) {
                try {
                    socks[i].close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (socket != null) {
            // The channel goes back to blocking mode before its Socket is returned, so callers can
            // use ordinary stream I/O.
            socket.configureBlocking(true);
            return socket.socket();
        }
        // When nothing connected, the last connect error is thrown; if all attempts were merely
        // still pending at the timeout, null is returned.
        if (exception != null) {
            throw exception;
        }
        return null;
    }

    /**
     * Returns null for hosts it does not know; getAllByName on a literal IP address parses it
     * without a DNS query.
     */
    private static InetAddress[] fallbackResolver(String host) throws UnknownHostException {
        if (host.equals("www.monorail.example") || host.equals("monorail.example")) {
            return InetAddress.getAllByName("203.0.113.92");
        }
        if (host.equals("p1.monorail.example") || host.equals("p2.monorail.example") || host.equals("p3.monorail.example") || host.equals("p4.monorail.example")) {
            return InetAddress.getAllByName("203.0.113.74");
        }
        return null;
    }
}
