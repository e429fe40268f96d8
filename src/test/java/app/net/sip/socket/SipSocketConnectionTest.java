/*
 * Tests SipSocketConnection against a bare local ServerSocket: open keeps retrying until the port
 * listens, a message split across two reads is joined before it reaches the writers, a 32 MB
 * request is sent in full, and the client's logged-in flag is cleared when the peer closes. The
 * second test shows that the blocking SipSocket returns null when the server reads the request and
 * closes without replying.
 */
package app.net.sip.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.sms.FetionClient;

public class SipSocketConnectionTest {

    private static ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        // accept waits at most 30 seconds, so a client that never connects fails the test instead
        // of hanging it.
        server.setSoTimeout(30000);
        return server;
    }

    @Test
    public void connectsOnceTheServerIsUpReadsAndWritesWholeMessagesAndSeesTheServerClose() throws Exception {
        FetionClient client = new FetionClient("13800000009", "x");
        final SipSocketConnection connection = new SipSocketConnection(client);
        final BlockingQueue<SipMessage> received = new LinkedBlockingQueue<SipMessage>();
        // Each parsed message arrives as the event's source and is queued for the test thread.
        connection.addWriter(e -> received.add((SipMessage) e.getSource()));
        // open blocks until it connects, so it runs on its own thread while the server is not yet
        // listening.
        Thread opener = new Thread(() -> connection.open("127.0.0.1", 18097));
        opener.start();
        Thread.sleep(1000); // the first attempt is refused
        try (ServerSocket server = listen(18097); Socket peer = server.accept()) {
            // open has to return once the server has accepted the connection.
            opener.join(30000);
            assertFalse(opener.isAlive());

            // a header split across two reads is one message
            OutputStream out = peer.getOutputStream();
            out.write("M 1 SIP-C/2.0\r\nI: 5\r\n".getBytes("UTF-8"));
            out.flush();
            Thread.sleep(500);
            // Only with this second write are the rest of the headers and the five-byte body
            // complete.
            out.write("Q: 1 M\r\nL: 5\r\n\r\nhello".getBytes("UTF-8"));
            out.flush();
            SipMessage message = received.poll(5, TimeUnit.SECONDS);
            assertEquals("1 M", message.getHeader("Q"));
            assertEquals("hello", message.getBody());

            // a request larger than the socket's buffers is sent whole
            StringBuilder big = new StringBuilder();
            // 32 << 20 is 33554432, and the text is ASCII, so the request is that many bytes, far
            // beyond the socket's buffers.
            while (big.length() < 32 << 20) {
                big.append("0123456789abcdef");
            }
            // request blocks until the peer has read enough, so it runs on another thread while
            // this thread does the reading.
            new Thread(() -> connection.request(big.toString())).start();
            // Three seconds of silence ends the read loop through SocketTimeoutException, so a
            // short send fails on the byte count instead of hanging.
            peer.setSoTimeout(3000);
            InputStream in = peer.getInputStream();
            byte[] buf = new byte[1 << 16];
            long total = 0;
            try {
                for (int n; total < big.length() && (n = in.read(buf)) > 0;) {
                    total += n;
                }
            } catch (SocketTimeoutException e) {
            }
            assertEquals(big.length(), total);

            // Set by hand so the effect of the close can be seen: it must clear within 50 polls of
            // 100 ms, about five seconds.
            client.setLoggedIn(true);
            peer.close();
            for (int i = 0; i < 50 && client.isLoggedIn(); i++) {
                Thread.sleep(100);
            }
            assertFalse(client.isLoggedIn());
        }
    }

    @Test
    public void theBlockingSocketAnswersNullWhenTheServerCloses() throws Exception {
        // Built first so the server thread knows how many bytes to read before it closes.
        final String request = RequestFactory.register("100000003").toString();
        try (final ServerSocket server = listen(18098)) {
            // the server reads the request whole, then closes without a reply
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    // readNBytes blocks until the whole request has arrived, so the close comes
                    // only after the client has finished sending.
                    peer.getInputStream().readNBytes(request.getBytes("UTF-8").length);
                } catch (Exception e) {
                }
            }).start();
            SipSocket socket = new SipSocket("127.0.0.1", 18098);
            // The close with no reply makes send return null.
            assertNull(socket.send(request));
            socket.close();
        }
    }
}
