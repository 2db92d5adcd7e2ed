/*
 * Drives the app's relay of the reader's host-link requests: a PlayedReader sends connect, send,
 * receive, disconnect and post frames over the shadow Bluetooth link, and the app carries them to
 * TLS and HTTPS servers on loopback. connect builds one TLS context from a bundled PKCS12 store,
 * makes the JVM defaults trust it, clears any leftover library connection, then connects the
 * terminal and answers the init handshake. Each request goes through exchange, which waits up to
 * 15 s for the matching response frame. Tests check the response codes and the length-prefixed
 * payloads sent back.
 */
package app.eft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card reader's host link, relayed by the app: the test plays the reader over Bluetooth and
 * runs TLS and HTTPS servers on loopback with a certificate it ships and trusts for itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLinkTest {
    /**
     * The reader's socket and the Device the app connects to must share this address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Empty payload for a disconnect request.
     */
    private static final byte[] NOTHING = new byte[0];

    /**
     * Filled by server threads and the HTTPS handler, and read by the test thread with a timeout.
     */
    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<>();
    private SSLContext tls;
    private PlayedReader reader;
    /**
     * Kept so close() can shut it; it stays null in tests that start no TLS server.
     */
    private ServerSocket server;

    @Before
    public void connect() throws Exception {
        // The file path feeds the trust store property below, and the stream loads the same store
        // here.
        String keystore = getClass().getResource("/hostlink.p12").getPath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/hostlink.p12")) {
            keys.load(in, "hostlink".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "hostlink".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        // Key and trust managers both come from one store, so this context can serve the
        // certificate and also trust it when acting as a client.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The test trusts its certificate for itself: TcpConnection's default context and HTTPS.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "hostlink");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // HttpsURLConnection instances created after this use the test context and accept the
        // loopback server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        Application app = RuntimeEnvironment.getApplication();
        // The library's singletons outlive a test, so a connection left by an earlier test is
        // dropped first.
        Library.forgetConnection();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader resets the shadow Bluetooth devices and takes the streams of the RFCOMM
        // socket for ADDRESS before the app opens its connection.
        reader = new PlayedReader(ADDRESS);
        assertTrue(TerminalFactory.create(null, app).connect(new Device("Reader", ADDRESS, "", ConnectionType.BLUETOOTH)));
        // After the init and log-level exchanges the link is ready for host requests.
        reader.initialise(false);
    }

    @After
    public void close() throws Exception {
        if (server != null) server.close();
        Library.forgetConnection();
    }

    /** A TLS server that records what it reads and answers "pong" to "ping". */
    private int startTlsServer(boolean answer) throws Exception {
        // Port 0 picks any free port, with a backlog of 1 on loopback only.
        server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket client = server.accept()) {
                byte[] buffer = new byte[64];
                // A single read of up to 64 bytes; an end of stream returns -1, the String
                // constructor then throws, and the catch ends the thread without recording
                // anything.
                int n = client.getInputStream().read(buffer);
                serverGot.add(new String(buffer, 0, n, StandardCharsets.UTF_8));
                if (answer) client.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
                // Blocks until the client closes, keeping the connection open so the app can read
                // "pong" or, when there is no answer, run into its receive timeout rather than a
                // closed socket.
                client.getInputStream().read();
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive when it is still blocked at the end of a
        // test.
        thread.setDaemon(true);
        thread.start();
        // The socket is already bound, so the app can connect before accept runs.
        return server.getLocalPort();
    }

    /**
     * Binds a free loopback port and closes it before returning, so nothing listens there unless
     * another process takes it.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private Frame exchange(Frame.CommandType request, byte[] data, Frame.CommandType response) throws Exception {
        // Requests carry ResponseCode.Unknown; only the reader's answers carry a result.
        reader.send(request, Frame.ResponseCode.Unknown, data);
        // Returns null when no matching frame arrives within 15 s, so a caller's getResponseCode
        // then fails with an exception.
        return reader.expect(response, 15000);
    }

    private Frame connectTo(int port) throws Exception {
        byte[] host = "localhost".getBytes(StandardCharsets.UTF_8);
        // Layout: 1-byte host length, host bytes, 2-byte port, then a 2-byte 5; for "localhost"
        // that is 1 + 9 + 2 + 2 = 14 bytes.
        return exchange(Frame.CommandType.ConnectRequest,
                concat(ByteUtils.toBytes(host.length, 1), host, ByteUtils.toBytes(port, 2), ByteUtils.toBytes(5, 2)),
                Frame.CommandType.ConnectResponse);
    }

    private Frame send(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Layout: a 2-byte 5, 2-byte text length, then the text; "ping" gives 2 + 2 + 4 = 8 bytes.
        return exchange(Frame.CommandType.SendRequest, concat(ByteUtils.toBytes(5, 2), ByteUtils.toBytes(bytes.length, 2), bytes),
                Frame.CommandType.SendResponse);
    }

    private Frame receive() throws Exception {
        // A one-second receive timeout.
        return exchange(Frame.CommandType.ReceiveRequest, concat(ByteUtils.toBytes(0, 2), ByteUtils.toBytes(1, 2)), Frame.CommandType.ReceiveResponse);
    }

    private Frame post(int port, String httpRequest) throws Exception {
        byte[] name = "localhost".getBytes(StandardCharsets.UTF_8);
        byte[] payload = httpRequest.getBytes(StandardCharsets.UTF_8);
        // Layout: 2-byte port, 2-byte 0, 2-byte payload length, 1-byte name length, 1-byte 0, the
        // payload length again, name, payload. The test's request is 44 bytes, so 10 header bytes
        // + 9 + 44 = 63. The answer comes back as a ReceiveResponse.
        return exchange(Frame.CommandType.PostRequest, concat(ByteUtils.toBytes(port, 2), ByteUtils.toBytes(0, 2),
                ByteUtils.toBytes(payload.length, 2), ByteUtils.toBytes(name.length, 1), ByteUtils.toBytes(0, 1),
                ByteUtils.toBytes(payload.length, 2), name, payload), Frame.CommandType.ReceiveResponse);
    }

    private static String lengthPrefixed(Frame frame) {
        byte[] data = frame.getData();
        // The first four bytes must hold the length of the rest; for "pong" that is 8 bytes, with
        // 4 in the prefix.
        assertEquals(data.length - 4, ByteUtils.bytesToInt(Arrays.copyOf(data, 4)));
        return new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
    }

    @Test
    public void connectSendReceiveAndDisconnectAreRelayedOverTls() throws Exception {
        int port = startTlsServer(true);
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, connectTo(port).getResponseCode());
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, send("ping").getResponseCode());
        // Waits up to 10 s for the server thread to record what it read; null means nothing
        // arrived.
        assertEquals("ping", serverGot.poll(10, TimeUnit.SECONDS));

        // Returns the "pong" the server wrote, held until this request asks for it.
        Frame received = receive();
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, received.getResponseCode());
        assertEquals("pong", lengthPrefixed(received));
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, exchange(Frame.CommandType.DisconnectRequest, NOTHING, Frame.CommandType.DisconnectResponse).getResponseCode());

        // A client that connects the factory's unconnected socket itself gets TLS 1.2 as well.
        assertArrayEquals(new String[] {"TLSv1.2"}, ((SSLSocket) new Tls12SocketFactory().createSocket()).getEnabledProtocols());
    }

    @Test
    public void postRequestReachesTheHttpsServerAndItsAnswerComesBack() throws Exception {
        HttpsServer https = null;
        // HttpRequest keeps the port as a short, so the server takes a port below 32768.
        for (int port = 20000 + (int) (Math.random() * 10000); https == null; port++) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException taken) {
            }
        }
        // The server presents the same certificate that the HttpsURLConnection default factory
        // trusts.
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/pay", exchange -> {
            // Records method and body, here "POST hello", so the test can confirm the body was
            // relayed.
            serverGot.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "accepted".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        try {
            Frame answer = post(https.getAddress().getPort(), "POST /pay HTTP/1.1\r\nHost: localhost\r\n\r\nhello");
            assertEquals(Frame.ResponseCode.EFT_SUCCESS, answer.getResponseCode());
            // The relayed answer is the status line, an empty header section and the body,
            // preceded by its length.
            assertEquals("HTTP/1.1 200 OK\r\n\r\naccepted", lengthPrefixed(answer));
            assertEquals("POST hello", serverGot.poll(10, TimeUnit.SECONDS));
        } finally {
            // In finally so the server stops even when an assertion fails.
            https.stop(0);
        }
    }

    @Test
    public void failuresAnswerWithTheirErrorCodes() throws Exception {
        // Nothing listens on the closed port, so the connect fails.
        assertEquals(Frame.ResponseCode.EFT_CONNECT_ERROR, connectTo(closedPort()).getResponseCode());
        // With no connection open, the send fails with its own code.
        assertEquals(Frame.ResponseCode.EFT_SENDING_ERROR, send("ping").getResponseCode());
        // % 32768 keeps the port within the short range mentioned above, e.g. 40000 becomes 7232.
        assertEquals(Frame.ResponseCode.EFT_PROCESSING_ERROR, post(closedPort() % 32768, "POST /pay HTTP/1.1\r\n\r\nhello").getResponseCode());

        // Connected, but the server sends nothing within the receive timeout.
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, connectTo(startTlsServer(false)).getResponseCode());
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, send("ping").getResponseCode());
        // The server reads "ping" and never answers, so the one-second receive expires.
        assertEquals(Frame.ResponseCode.EFT_RECEIVING_ERROR, receive().getResponseCode());
    }
}
