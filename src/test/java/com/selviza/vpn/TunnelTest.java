/*
 * End-to-end tunnel tests against real sockets on loopback. Before each test, an Apache MINA sshd
 * with password login and open forwarding starts, along with a server that sends SERVED bytes, and
 * a free port is chosen for the app's SOCKS listener. customServer writes the connection settings,
 * and connect drives the Connect button through VPN consent into a TunnelService.
 * connectFetchAndStop then pulls the bytes through the SOCKS port and disconnects. The front
 * helpers sit between the app and sshd to capture the payload head or the TLS server name. Further
 * cases check a wrong password, a closed port and an unparsable port.
 */
package com.selviza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.belnono.ssh.StartVPN;
import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.logging.LogEntry;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.belnono.ssh.tunnel.TunnelService;
import com.selviza.vpn.activities.ExceptionActivity;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

// The JDK's TLS on both ends: Conscrypt's server side does not report the requested server name.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TunnelTest extends AppTestBase {

    /**
     * 20000 zero bytes per client, enough for the download counter to leave bytes and show a KB
     * value.
     */
    private static final int SERVED = 20000;
    private SshServer sshd;
    private ServerSocket bytes;
    /**
     * Found by binding port 0 and closing the socket again, so the app can listen on it.
     */
    private int socksPort;

    @Before
    public void startServers() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only tester with secret logs in; the wrong-password test depends on every other pair
        // failing.
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // The tunnel reaches the byte server through forwarded channels, so sshd must allow
        // forwarding.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // A loopback server that sends SERVED bytes to each client.
        bytes = loopback();
        // serve accepts a single client, so connectFetchAndStop arms it again after each fetch.
        serve(bytes, client -> client.getOutputStream().write(new byte[SERVED]));
        try (ServerSocket free = loopback()) {
            socksPort = free.getLocalPort();
        }
    }

    @After
    public void stopServers() throws IOException {
        sshd.stop(true);
        bytes.close();
    }

    /**
     * Lets a handler throw checked exceptions, which Runnable does not allow.
     */
    private interface Handler {
        void handle(Socket client) throws Exception;
    }

    private static ServerSocket loopback() throws IOException {
        // Port 0 picks any free port; backlog 5, bound to loopback only.
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    /**
     * Accepts one client on a new thread and closes it when the handler returns; every exception
     * is swallowed, so a failure here shows only as a later assertion failing.
     */
    private static void serve(ServerSocket server, Handler handler) {
        new Thread(() -> {
            try (Socket client = server.accept()) {
                handler.handle(client);
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Copies on its own thread until end of stream; an IOException ends the copy silently.
     */
    private static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        }).start();
    }

    /**
     * A loopback front before sshd: keeps the TLS server name or the request head that arrives
     * before the SSH stream (answering the head with 200), then relays to sshd.
     */
    private String[] front(ServerSocket server, boolean readsHead) {
        // A one-slot array lets the lambda hand its capture back to the caller, who reads it only
        // after the connection has completed.
        String[] seen = new String[1];
        serve(server, client -> {
            // The handshake is forced here so the session, and with it the first requested server
            // name, is known before relaying.
            if (client instanceof SSLSocket) {
                ((SSLSocket) client).startHandshake();
                seen[0] = ((SNIHostName) ((ExtendedSSLSession) ((SSLSocket) client).getSession()).getRequestedServerNames().get(0)).getAsciiName();
            }
            if (readsHead) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // Reads one byte at a time up to the blank line, so no byte of the SSH stream
                // after the head is consumed here.
                while (!head.toString().endsWith("\r\n\r\n"))
                    head.write(client.getInputStream().read());
                seen[0] = head.toString();
                // Without this reply the client would not go on to the SSH stream.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            }
            // sshd to client runs on a pipe thread, client to sshd on this one; when the client's
            // stream ends, the sshd socket is closed.
            try (Socket ssh = new Socket("127.0.0.1", sshd.getPort())) {
                pipe(ssh.getInputStream(), client.getOutputStream());
                client.getInputStream().transferTo(ssh.getOutputStream());
            }
        });
        return seen;
    }

    private static ServerSocket tlsFront() throws Exception {
        File store = new File("target/front.p12");
        // The key pair is made only once with the running JDK's keytool and kept in target for
        // later runs.
        if (!store.exists())
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "front", "-keyalg", "RSA",
                    "-dname", "CN=front", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret123")
                    .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret123".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret123".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only a key manager is given; the client's side of the handshake is the app's own.
        context.init(managers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    /** A custom server on this machine (every port the same) with a custom tweak in the given mode. */
    private void customServer(int port, String password, int tweakPos, int tunMode, String payload, int proxyPort) {
        // The same port goes into the SSH, Dropbear and SSL fields so whichever field the mode
        // reads reaches the given server; mode 0 sends the payload directly, 1 uses it as the TLS
        // server name, 2 goes through the proxy at edProxyIP and edProxyPort.
        prefs.edit().putInt("ServerPos", 1).putInt("TweakPos", tweakPos).putString("edHost", "127.0.0.1")
                .putString("edUser", "tester").putString("edPass", password).putString("edSSH", "" + port)
                .putString("edDropbear", "" + port).putString("edSSL", "" + port).putString("edProxyIP", "127.0.0.1")
                .putString("edProxyPort", "" + proxyPort).putInt("TunMode", tunMode).putString("CPayload", payload).commit();
        // The local SOCKS port lives in the secure preferences, as the settings tests show;
        // pointing it at socksPort gives the fetch a known address.
        new AppSettings(RuntimeEnvironment.getApplication()).getSecurePreferences().edit().putString("sshPortaLocal", "" + socksPort).commit();
    }

    /** Taps Connect and does what the device does: grants the VPN consent and starts the service. */
    private ServiceController<TunnelService> connect(MainActivity activity, ConnectionLevel until) throws Exception {
        activity.findViewById(R.id.relConnect).performClick();
        idle();
        // The first started activity must be the StartVPN consent screen.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartVPN.class.getName(), consent.getComponent().getClassName());
        Robolectric.buildActivity(StartVPN.class, consent).setup();
        // Robolectric only records started services, so the test builds TunnelService from the
        // recorded intent itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TunnelService> tunnel = Robolectric.buildService(TunnelService.class, service).create().startCommand(0, 1);
        waitFor(() -> VpnManager.getLevel() == until);
        // Repeated as an assertion so that a wrong level is reported with its expected and actual
        // values.
        assertEquals(until, VpnManager.getLevel());
        return tunnel;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.vpn_status)).getText().toString();
    }

    private void connectFetchAndStop(MainActivity activity) throws Exception {
        ServiceController<TunnelService> tunnel = connect(activity, ConnectionLevel.LEVEL_CONNECTED);
        assertTrue(VpnManager.isConnected());
        assertEquals("connected", status(activity));
        try (Socket viaSocks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
            // Reads until end of stream: all SERVED bytes arriving proves the SOCKS port, sshd
            // forwarding and the byte server are chained.
            viaSocks.connect(new InetSocketAddress("127.0.0.1", bytes.getLocalPort()));
            assertEquals(SERVED, viaSocks.getInputStream().readAllBytes().length);
        }
        serve(bytes, client -> client.getOutputStream().write(new byte[SERVED]));
        TextView traffic = activity.findViewById(R.id.bytesIn);
        // Waits for the counter to leave its zero text before the format is checked.
        waitFor(() -> !traffic.getText().toString().equals("Download\n0 B"));
        assertTrue(traffic.getText().toString(), traffic.getText().toString().matches("Download\n[0-9.]+ KB"));

        // A second tap on the same button disconnects.
        activity.findViewById(R.id.relConnect).performClick();
        waitFor(() -> VpnManager.getLevel() == ConnectionLevel.LEVEL_NOTCONNECTED);
        assertEquals("disconnected", status(activity));
        // Once stopped, nothing listens on socksPort, so connecting is refused with an
        // IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", socksPort).close());
        tunnel.destroy();
        assertFalse(VpnManager.isRunning());
    }

    @Test
    public void connectsThroughEachTransportAndStops() throws Exception {
        MainActivity activity = startMain();
        customServer(sshd.getPort(), "secret", 0, 0, "", 0);
        connectFetchAndStop(activity);

        ServerSocket direct = loopback();
        // The app dials the front's port, and the front relays to sshd after keeping the head.
        String[] head = front(direct, true);
        customServer(direct.getLocalPort(), "secret", 1, 0, "CONNECT [host_port] [protocol][crlf]Host: m.example.com[crlf][crlf]", 0);
        connectFetchAndStop(activity);
        // Shows the expansion: [host_port] becomes host and dialed port, [protocol] becomes
        // HTTP/1.0 and each [crlf] becomes \r\n.
        assertEquals("CONNECT 127.0.0.1:" + direct.getLocalPort() + " HTTP/1.0\r\nHost: m.example.com\r\n\r\n", head[0]);

        ServerSocket proxy = loopback();
        head = front(proxy, true);
        // In proxy mode the app dials the front as proxy, but [host_port] names sshd, the real
        // target, as the assertion below shows.
        customServer(sshd.getPort(), "secret", 1, 2, "CONNECT [host_port] [protocol][crlf][crlf]", proxy.getLocalPort());
        connectFetchAndStop(activity);
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0\r\n\r\n", head[0]);

        ServerSocket tls = tlsFront();
        String[] serverName = front(tls, false);
        // In TLS mode the payload is sent as the server name, not as a head.
        customServer(tls.getLocalPort(), "secret", 1, 1, "sni.example.com", 0);
        connectFetchAndStop(activity);
        assertEquals("sni.example.com", serverName[0]);
    }

    @Test
    public void wrongPasswordFailsAuthAndUnreachableServerStops() throws Exception {
        MainActivity activity = startMain();
        customServer(sshd.getPort(), "wrong", 0, 0, "", 0);
        // A wrong password must end at the auth-failed level.
        connect(activity, ConnectionLevel.LEVEL_AUTH_FAILED).destroy();
        assertEquals("authentication failed", status(activity));
        assertFalse(VpnManager.isConnected());

        int closed;
        try (ServerSocket free = loopback()) {
            // The port is closed again at once, so connecting to it is refused.
            closed = free.getLocalPort();
        }
        customServer(closed, "secret", 0, 0, "", 0);
        ServiceController<TunnelService> tunnel = connect(activity, ConnectionLevel.LEVEL_NOTCONNECTED);
        idle();
        assertEquals("disconnected", status(activity));
        // The refusal must appear among the last logged errors.
        assertTrue(loggedError(activity, "Connection refused"));
        tunnel.destroy();

        // A mistyped port ends on the same path, with no crash screen.
        prefs.edit().putString("edSSH", "22O2").putString("edDropbear", "22O2").putString("edSSL", "22O2").commit();
        tunnel = connect(activity, ConnectionLevel.LEVEL_NOTCONNECTED);
        waitFor(() -> loggedError(activity, "NumberFormatException"));
        assertTrue(loggedError(activity, "NumberFormatException"));
        assertEquals("disconnected", status(activity));
        // Only the VPN consent requests were started: no crash screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(activity, ExceptionActivity.class), started.getComponent());
        tunnel.destroy();
    }

    private static boolean loggedError(MainActivity activity, String text) {
        LogEntry[] logs = VpnManager.getLogs();
        boolean found = false;
        // Looks only at the last four entries; Math.max keeps the start at 0 when fewer exist, and
        // with ten entries it checks indices 6 to 9.
        for (int i = Math.max(0, logs.length - 4); i < logs.length; i++)
            found |= logs[i].getLevel() == VpnManager.LogLevel.ERROR && logs[i].getMessage(activity).contains(text);
        return found;
    }
}
