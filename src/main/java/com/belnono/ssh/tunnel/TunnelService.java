package com.belnono.ssh.tunnel;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import com.belnono.ssh.AppInitializer;
import com.belnono.ssh.VpnStats;
import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.belnono.ssh.util.Startup;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.common.util.net.SshdSocketAddress;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSH tunnel: opens the transport the connection settings ask for (plain TCP, TCP with a
 * payload first, an HTTP proxy, or TLS with an SNI host), logs in with the SSH password, opens
 * SOCKS forwarding on 127.0.0.1:sshPortaLocal and builds the VPN interface over it.
 */
public class TunnelService extends VpnService implements Runnable {

    private static final int TIMEOUT = 15000;
    private static volatile TunnelService current;

    private Thread worker;
    private SshClient client;
    private ClientSession session;
    private Socket transport;
    private ServerSocket relay;
    private ParcelFileDescriptor vpnInterface;

    /**
     * Stops the running tunnel, if any.
     */
    public static void stopTunnel() {
        TunnelService service = current;
        if (service != null)
            service.closeAll();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            current = this;
            VpnManager.setRunning(true);
            worker = new Thread(this, "ssh-tunnel");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeAll();
        VpnManager.setRunning(false);
        super.onDestroy();
    }

    @Override
    public void run() {
        AppSettings settings = new AppSettings(this);
        SharedPreferences prefs = settings.getPrefs();
        String host = prefs.getString("sshServer", "");
        try {
            int port = Integer.parseInt(prefs.getString("sshPort", "22"));
            VpnManager.updateState("CONNECTING", "Connecting to " + host + ":" + port, 0, ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            if (!Startup.hasNetwork(this)) {
                VpnManager.updateState("NONETWORK", "No network", 0, ConnectionLevel.LEVEL_NONETWORK);
                return;
            }
            transport = openTransport(prefs, host, port);
            protect(transport);
            relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            new Thread(this::relayTransport, "ssh-relay").start();

            client = SshClient.setUpDefaultClient();
            client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            client.start();
            session = client.connect(prefs.getString("sshUser", ""), "127.0.0.1", relay.getLocalPort()).verify(TIMEOUT).getSession();
            session.addPasswordIdentity(prefs.getString("sshPass", ""));
            Set<ClientSessionEvent> events = session.waitFor(EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), TIMEOUT);
            if (!events.contains(ClientSessionEvent.WAIT_AUTH))
                throw new IOException("The SSH server did not answer");
            VpnManager.updateState("AUTHENTICATING", "SSH server " + session.getServerVersion(), 0, ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED);
            AuthFuture auth = session.auth();
            if (!auth.await(TIMEOUT) || !auth.isSuccess()) {
                VpnManager.updateState("AUTH_FAILED", "The server refused the login", 0, ConnectionLevel.LEVEL_AUTH_FAILED);
                return;
            }

            int localPort = Integer.parseInt(settings.getSecurePreferences().getString("sshPortaLocal", "1080"));
            SshdSocketAddress socks = session.startDynamicPortForwarding(new SshdSocketAddress("127.0.0.1", localPort));
            establishInterface(prefs, socks.getPort());
            VpnManager.updateState("CONECTADO", "SOCKS on 127.0.0.1:" + socks.getPort(), 0, ConnectionLevel.LEVEL_CONNECTED);
            notifyConnected(host);
            session.waitFor(EnumSet.of(ClientSessionEvent.CLOSED), 0L);
            VpnManager.updateState("DISCONNECTED", "Tunnel stopped", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        } catch (Exception e) {
            VpnManager.logError(e);
            VpnManager.updateState("DISCONNECTED", e.getMessage() == null ? "" : e.getMessage(), 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        } finally {
            closeAll();
            synchronized (this) {
                worker = null;
            }
            stopSelf();
        }
    }

    private Socket openTransport(SharedPreferences prefs, String host, int port) throws Exception {
        int type = prefs.getInt("tunnelType", 1);
        Socket socket = new Socket();
        if (type == 2)
            socket.connect(new InetSocketAddress(prefs.getString("proxyRemoto", ""),
                    Integer.parseInt(prefs.getString("proxyRemotoPorta", "8080"))), TIMEOUT);
        else
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);

        String payload = prefs.getString("proxyPayload", "");
        if (type == 3) {
            // The SNI names another host by design, so no certificate is checked against it.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, payload, port, true);
            SSLParameters params = tls.getSSLParameters();
            params.setServerNames(Collections.singletonList(new SNIHostName(payload)));
            tls.setSSLParameters(params);
            tls.startHandshake();
            return tls;
        }
        if (type == 2 || !prefs.getBoolean("usarDefaultPayload", true))
            socket.getOutputStream().write(expandPayload(payload, host, port).getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    /**
     * Fills in the payload's placeholders: [host_port] the SSH server, [protocol] the HTTP
     * version, [crlf] a line break.
     */
    public static String expandPayload(String payload, String host, int port) {
        return payload.replace("[host_port]", host + ":" + port)
                .replace("[protocol]", "HTTP/1.0")
                .replace("[crlf]", "\r\n");
    }

    /**
     * Hands the SSH client's connection over to the transport, counting the bytes each way.
     */
    private void relayTransport() {
        try {
            Socket local = relay.accept();
            pump(transport.getInputStream(), local.getOutputStream(), true);
            pump(local.getInputStream(), transport.getOutputStream(), false);
        } catch (IOException e) {
            VpnManager.logDebug("Relay closed: " + e.getMessage());
        }
    }

    private void pump(InputStream in, OutputStream out, boolean download) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            VpnStats.Counter counter = VpnStats.getInstance().getCounter();
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                    if (download)
                        counter.addDownload(n);
                    else
                        counter.addUpload(n);
                }
            } catch (IOException ignored) {
            }
            closeAll();
        }, "ssh-pump").start();
    }

    private void establishInterface(SharedPreferences prefs, int socksPort) throws IOException {
        Builder builder = new Builder().setSession("SSH tunnel").addAddress(InetAddress.getByName("10.0.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0);
        if (prefs.getBoolean("dnsForward", false)) {
            builder.addDnsServer(InetAddress.getByName(prefs.getString("dnsResolver", "8.8.8.8")));
            builder.addDnsServer(InetAddress.getByName(prefs.getString("dnsResolver2", "8.8.4.4")));
        }
        vpnInterface = builder.establish();
        Tun2Socks.start(vpnInterface, socksPort, prefs.getBoolean("udpForward", false) ? prefs.getString("udpResolver", "127.0.0.1:7300") : null);
    }

    private void notifyConnected(String host) {
        getSystemService(NotificationManager.class).notify(1, new NotificationCompat.Builder(this, AppInitializer.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("SSH tunnel")
                .setContentText("Connected to " + host)
                .setOngoing(true)
                .build());
    }

    private synchronized void closeAll() {
        if (current == this)
            current = null;
        for (Closeable open : new Closeable[]{session, client, relay, transport, vpnInterface}) {
            try {
                if (open != null)
                    open.close();
            } catch (IOException ignored) {
            }
        }
        if (vpnInterface != null) {
            Tun2Socks.stop();
            vpnInterface = null;
        }
        getSystemService(NotificationManager.class).cancel(1);
    }
}
