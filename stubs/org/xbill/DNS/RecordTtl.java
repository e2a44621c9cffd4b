// Reaches the TTL setter that dnsjava keeps package-private, for the
// responders' TTL rules; dnsjava itself has no minimum-TTL setter.
package org.xbill.DNS;

public final class RecordTtl {

    public static void setTTL(Record rec, long ttl) {
        rec.setTTL(ttl);
    }

    // Raises the record's TTL to the given value where it is lower.
    public static void setMinTTL(Record rec, long ttl) {
        if (rec.getTTL() < ttl) {
            rec.setTTL(ttl);
        }
    }
}
