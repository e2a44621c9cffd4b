package calrobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import calrobex.dns2.DnsResponder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start: runs the logon monitor and answers DNS queries on the
 * configured UDP port with this host's own address.
 */
public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        Config config = Config.getInstance();
        DatagramSocket socket = new DatagramSocket(config.port);
        new LogonWatcher().start();
        log.info("Answering DNS queries on UDP port {}", config.port);
        serve(socket);
    }

    // Answers each datagram received on the socket until the socket is closed.
    public static void serve(DatagramSocket socket) {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                QueryContext ctx = new QueryContext(socket, packet);
                if (ctx.message == null) {
                    DnsResponder.sendMessage(ctx, null);
                } else {
                    DnsResponder.respondWithHost(ctx);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    log.error("Cannot answer a query: {}", e.toString());
                }
            }
        }
    }
}
