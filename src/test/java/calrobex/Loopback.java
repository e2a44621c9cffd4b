package calrobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.xbill.DNS.Message;

/**
 * Two UDP sockets on the loopback address: the server's, which sends the
 * replies, and the client's, which sends the queries and reads the replies.
 */
public class Loopback implements AutoCloseable {

    public final DatagramSocket server;
    public final DatagramSocket client;

    public Loopback() throws Exception {
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        client.setSoTimeout(5000);
    }

    // The context that the program builds when the server receives this query from the client.
    public QueryContext context(Message query) {
        byte[] data = query.toWire();
        return new QueryContext(server, new DatagramPacket(data, data.length, client.getLocalSocketAddress()));
    }

    public void send(byte[] data) throws Exception {
        client.send(new DatagramPacket(data, data.length, server.getLocalSocketAddress()));
    }

    public Message receive() throws Exception {
        byte[] buf = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        client.receive(packet);
        return new Message(Arrays.copyOf(buf, packet.getLength()));
    }

    @Override
    public void close() {
        server.close();
        client.close();
    }
}
