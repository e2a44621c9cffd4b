package calrobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;

/**
 * One received DNS query: where it came from, its bytes and the parsed
 * request, which the responders fill in as the reply.
 */
public class QueryContext {

    public DatagramSocket socket;
    public InetSocketAddress client;
    public byte[] requestData;
    // null when the request cannot be parsed
    public Message message;
    public int queryType;

    public QueryContext(DatagramSocket socket, DatagramPacket packet) {
        this.socket = socket;
        client = (InetSocketAddress) packet.getSocketAddress();
        requestData = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        try {
            message = new Message(requestData);
            Record question = message.getQuestion();
            if (question != null) {
                queryType = question.getType();
            }
        } catch (Exception e) {
            // the request does not parse: message stays null
        }
    }
}
