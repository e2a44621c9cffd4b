/*
 * Tests the responder in package dns directly, without a serving loop: one test hands a context
 * built by Loopback to sendIdentity and reads the datagram at the client socket, the other decodes
 * the bytes that formErrorReply returns for a query.
 */
package calrobex.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import calrobex.HostInfo;
import calrobex.Loopback;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

class DnsResponderTest {

    @Test
    void sendIdentityAnswersWithThisHostsAddress() throws Exception {
        try (Loopback net = new Loopback()) {
            DnsResponder.sendIdentity(net.context(DnsResponder.newQuery("example.com")));
            Record[] answers = net.receive().getSectionArray(Section.ANSWER);
            assertEquals(1, answers.length);
            assertEquals(HostInfo.getInstance().getIpAddress(), ((ARecord) answers[0]).getAddress().getHostAddress());
        }
    }

    @Test
    void formErrorReplyKeepsTheIdAndNeedsAHeader() throws Exception {
        Message query = DnsResponder.newQuery("example.com");
        Message reply = new Message(DnsResponder.formErrorReply(query.toWire()));
        assertEquals(query.getHeader().getID(), reply.getHeader().getID());
        assertEquals(Rcode.FORMERR, reply.getRcode());
        // Eleven bytes are one short of the twelve-byte DNS header, and for such input the test
        // expects null.
        assertNull(DnsResponder.formErrorReply(new byte[11]));
    }
}
