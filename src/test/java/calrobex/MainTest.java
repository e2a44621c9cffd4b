/*
 * Runs Main.serve on a daemon thread against the server socket of one loopback pair, then sends
 * real datagrams from the client socket and checks the decoded replies. All tests share that one
 * server, so a setting that one test changes, such as minTtl, must be put back before the next
 * test runs.
 */
package calrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calrobex.dns2.DnsResponder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

class MainTest {

    private static Loopback net;

    @BeforeAll
    static void startServer() throws Exception {
        net = new Loopback();
        // Closing the sockets in stopServer makes receive throw, and serve's isClosed check then
        // ends the loop; the daemon flag keeps this thread from holding the JVM open meanwhile.
        Thread serving = new Thread(() -> Main.serve(net.server));
        serving.setDaemon(true);
        serving.start();
    }

    @AfterAll
    static void stopServer() {
        net.close();
    }

    private static Record askForA(Message query) throws Exception {
        net.send(query.toWire());
        Message reply = net.receive();
        assertEquals(query.getHeader().getID(), reply.getHeader().getID());
        assertTrue(reply.getHeader().getFlag(Flags.QR));
        assertTrue(reply.getHeader().getFlag(Flags.RD));
        assertTrue(reply.getHeader().getFlag(Flags.RA));
        Record[] answers = reply.getSectionArray(Section.ANSWER);
        assertEquals(1, answers.length);
        assertEquals(HostInfo.getInstance().getIpAddress(), ((ARecord) answers[0]).getAddress().getHostAddress());
        return answers[0];
    }

    @Test
    void answersAnAQueryWithThisHostsAddress() throws Exception {
        // Expects the unraised TTL of 60, so this test relies on no configured minimum above 60.
        assertEquals(60, askForA(DnsResponder.buildQuery("example.com")).getTTL());
    }

    @Test
    void raisesTheTtlToTheConfiguredMinimum() throws Exception {
        Config config = Config.getInstance();
        int saved = config.minTtl;
        // Config is one shared instance, so this change reaches the serving thread; the finally
        // block restores it even when the assertion fails.
        config.minTtl = 300;
        try {
            assertEquals(300, askForA(DnsResponder.buildQuery("example.com")).getTTL());
        } finally {
            config.minTtl = saved;
        }
    }

    @Test
    void answersARequestThatDoesNotParseWithFormerr() throws Exception {
        // a header with id 0x4321 and one question, followed by bytes that are no question
        byte[] request = {0x43, 0x21, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1};
        net.send(request);
        Message reply = net.receive();
        assertEquals(0x4321, reply.getHeader().getID());
        assertEquals(Rcode.FORMERR, reply.getRcode());
    }
}
