/*
 * Checks the dns2 responder's helpers one at a time against dnsjava messages: some tests build a
 * context with Loopback and read what a helper sends to the client socket, others build messages
 * from hand-made records and inspect what a helper returns or changes in place. A fresh socket
 * pair is opened before and closed after each test, so one test cannot read another's reply.
 */
package calrobex.dns2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calrobex.Loopback;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class DnsResponderTest {

    private Loopback net;

    @BeforeEach
    void open() throws Exception {
        net = new Loopback();
    }

    @AfterEach
    void close() {
        net.close();
    }

    /**
     * Every record made here has owner host.example. and class IN; the name is passed a second
     * time as the origin that Record.fromString uses for relative names in the data.
     */
    static Record record(int type, long ttl, String data) throws Exception {
        Name name = Name.fromString("host.example.");
        return Record.fromString(name, type, DClass.IN, ttl, data, name);
    }

    static Message withAnswers(Record... answers) {
        Message msg = new Message();
        for (Record r : answers) {
            msg.addRecord(r, Section.ANSWER);
        }
        return msg;
    }

    /**
     * TTLs in answer order, so each assertion checks each record's TTL by position.
     */
    static long[] ttls(Message msg) {
        return msg.getSection(Section.ANSWER).stream().mapToLong(Record::getTTL).toArray();
    }

    @Test
    void nxdomainAndRefusedCarryTheirRcode() throws Exception {
        DnsResponder.respondNxdomain(net.context(DnsResponder.buildQuery("example.com")));
        assertEquals(Rcode.NXDOMAIN, net.receive().getRcode());
        DnsResponder.respondRefused(net.context(DnsResponder.buildQuery("example.com")));
        assertEquals(Rcode.REFUSED, net.receive().getRcode());
    }

    @Test
    void txtResponseHoldsAnAAndATxtRecordAndIsAuthoritative() {
        Message resp = DnsResponder.buildTxtResponse(net.context(DnsResponder.buildQuery("example.com")), "192.0.2.7", 60);
        assertNotNull(resp);
        Record[] answers = resp.getSectionArray(Section.ANSWER);
        assertEquals(2, answers.length);
        assertEquals(Type.A, answers[0].getType());
        assertEquals(Type.TXT, answers[1].getType());
        assertTrue(resp.getHeader().getFlag(Flags.AA));
    }

    @Test
    void clampTtlLowersOnlyTheTtlsAboveTheCap() throws Exception {
        Message msg = withAnswers(record(Type.A, 100, "192.0.2.1"), record(Type.A, 500, "192.0.2.2"));
        DnsResponder.clampTtl(msg, 300);
        // 100 is under the 300 cap and stays; 500 is lowered to 300.
        assertArrayEquals(new long[] {100, 300}, ttls(msg));
    }

    @Test
    void setMinTtlRaisesOnlyLowAddressAndAliasRecords() throws Exception {
        Message msg = withAnswers(record(Type.A, 10, "192.0.2.1"), record(Type.CNAME, 10, "other.example."),
                record(Type.AAAA, 10, "2001:db8::1"), record(Type.TXT, 10, "\"text\""), record(Type.A, 900, "192.0.2.2"));
        DnsResponder.setMinTtl(msg, 300);
        // The A, CNAME and AAAA records at 10 are raised to 300, the TXT at 10 stays, and the A at
        // 900 is already above the minimum.
        assertArrayEquals(new long[] {300, 300, 300, 10, 900}, ttls(msg));
    }

    @Test
    void encodedErrorsCarryTheQuestionOnlyForServfail() throws Exception {
        Record question = DnsResponder.buildQuery("example.com").getQuestion();
        // Header(7) gives message id 7; with SERVFAIL the given question must come back in the
        // decoded reply.
        Message servfail = new Message(DnsResponder.encodeMessage(new Header(7), Rcode.SERVFAIL, question));
        assertEquals(Rcode.SERVFAIL, servfail.getRcode());
        assertEquals(question, servfail.getQuestion());
        // With FORMERR and a null question the reply carries no question.
        Message formerr = new Message(DnsResponder.encodeMessage(new Header(7), Rcode.FORMERR, null));
        assertEquals(Rcode.FORMERR, formerr.getRcode());
        assertNull(formerr.getQuestion());
        // Eleven bytes, one short of a DNS header, are expected to give null.
        assertNull(DnsResponder.reencodeHeader(new byte[11]));
    }

    @Test
    void copyAnswersAndSendSendsTheGivenAnswers() throws Exception {
        Message src = withAnswers(record(Type.A, 60, "192.0.2.1"), record(Type.CNAME, 60, "other.example."));
        DnsResponder.copyAnswersAndSend(net.context(DnsResponder.buildQuery("example.com")), src);
        Message reply = net.receive();
        assertEquals(Rcode.NOERROR, reply.getRcode());
        // Compares each record's name, type, class and data in order; dnsjava's record equality
        // leaves TTLs out.
        assertEquals(src.getSection(Section.ANSWER), reply.getSection(Section.ANSWER));
    }

    @Test
    void inspectionsOfAMessage() throws Exception {
        Message query = DnsResponder.buildQuery("example.com");
        assertEquals(Name.fromString("example.com."), query.getQuestion().getName());
        assertEquals(Type.A, query.getQuestion().getType());

        Message answers = withAnswers(record(Type.A, 60, "192.0.2.1"), record(Type.CNAME, 60, "other.example."),
                record(Type.A, 60, "192.0.2.2"));
        assertTrue(DnsResponder.hasCname(answers));
        assertTrue(DnsResponder.hasARecord(answers));
        assertTrue(DnsResponder.hasQuestions(answers));
        // Only the two A records' addresses are collected, in answer order; the CNAME between them
        // is skipped.
        assertEquals(List.of("192.0.2.1", "192.0.2.2"), DnsResponder.collectARecordAddresses(answers));

        Message aaaaOnly = withAnswers(record(Type.AAAA, 60, "2001:db8::1"));
        assertFalse(DnsResponder.hasCname(aaaaOnly));
        assertFalse(DnsResponder.hasARecord(aaaaOnly));
        assertFalse(DnsResponder.hasQuestions(query));

        Message authorityOnly = new Message();
        authorityOnly.addRecord(record(Type.NS, 60, "ns.example."), Section.AUTHORITY);
        // An NS record in the authority section alone is expected to count, while the query, which
        // holds only a question, counts as having none.
        assertTrue(DnsResponder.hasAnyRecords(authorityOnly));
        assertFalse(DnsResponder.hasAnyRecords(query));
    }

    @Test
    void minTtlCountsTheFirstRecordAndLaterAddressOrAliasRecords() throws Exception {
        // Expected 50: the TXT's 50 counts because it is first, the A at 100 is higher, and the
        // AAAA at 10 is not counted.
        assertEquals(50, DnsResponder.minTtl(new Record[] {record(Type.TXT, 50, "\"t\""),
                record(Type.A, 100, "192.0.2.1"), record(Type.AAAA, 10, "2001:db8::1")}));
        // The CNAME's 30 is below the first A's 100, so it gives the minimum.
        assertEquals(30, DnsResponder.minTtl(new Record[] {record(Type.A, 100, "192.0.2.1"),
                record(Type.CNAME, 30, "other.example.")}));
        // An empty array gives 0.
        assertEquals(0, DnsResponder.minTtl(new Record[0]));
    }
}
