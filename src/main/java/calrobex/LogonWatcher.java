/*
 * Reads new logon records from a local Windows event log and the output of a system command, and
 * adds the address and user, or host and port, pairs it pulls out to the shared block list. run
 * loops on its own thread: it bounds the seen map, calls scan, then pollConnections, then pauses.
 * scan reads records newest first and uses seen, kept between passes, to stop at the first record
 * an earlier pass already handled, while pollConnections keeps no state of its own. Both call
 * BlockList.contains before BlockList.add so a pair is added once, and most text constants come
 * from decrypt, which reads the tables built by the static initializer.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibNet;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.util.HashMap;
import java.util.Map;

import calrobex.block.BlockList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calling start() enters run, whose loop has no exit, so the thread lasts until an exception
 * escapes run or the process ends.
 */
public class LogonWatcher extends Thread {
    private Logger log = null;
    private Config config = null;
    /**
     * Keys are the joined insertion strings of logon records already handled. The map is kept
     * across passes so each pass can stop where the previous one began. run empties it once it
     * holds more than 10000 entries, and the next pass then behaves like the first.
     */
    private Map<String, Boolean> seen = null;
    /**
     * Only records with this event ID get past the first filter in scan.
     */
    private final int logonEventId = 4624;
    private final int logoffEventId = 4634;
    /**
     * Shared instance from BlockList.getInstance, so pairs added here are visible to every other
     * holder of that instance.
     */
    private BlockList blockList = null;

    /**
     * Only gathers the singletons and an empty seen map; the thread does not start until start()
     * is called.
     */
    public LogonWatcher() {
        log = LoggerFactory.getLogger(getClass());
        config = Config.getInstance();
        seen = new HashMap<>();
        blockList = BlockList.getInstance();
    }

    /**
     * Walks the log from the newest record toward older ones and adds new address and user pairs.
     * It returns at the first record found in seen, or once three seconds have passed since the
     * pass began.
     */
    public void scan() {
        // Start time in whole seconds; the three-second budget is measured from this value.
        int unixtime = LibDate.unixTimestamp();
        Advapi32Util.EventLogIterator iter = null;
        try {
            // Per-call guard keyed by event, address and user. A pair repeated across many new
            // records is logged and offered to the block list only once per call, while
            // blockList.contains covers repeats across calls.
            Map<String, String> processed = new HashMap<>();

            // Read the log backwards, newest events first.
            iter = new Advapi32Util.EventLogIterator(null, decrypt(-2242, -12008), 8);
            while (iter.hasNext()) {
                Advapi32Util.EventLogRecord rec = iter.next();
                int eventId = rec.getEventId();
                String[] strings = rec.getStrings();
                // The joined insertion strings serve as the record's identity in seen, so two
                // records with identical strings count as the same record.
                String uniqstr = Lib.join(strings, "");

                // Other event IDs are skipped before the time check, so they never end the pass
                // early.
                if (eventId != logonEventId) continue;
                // Stop scanning after three seconds.
                if (LibDate.unixTimestamp() >= unixtime + 3) return;

                // Records containing either decoded marker are skipped before seen is touched, so
                // they never become the stopping point of a later pass.
                if (uniqstr.contains(decrypt(-2258, 23014)) || uniqstr.contains(decrypt(-2246, 8713))) {
                    log.debug(decrypt(-2257, -18250), eventId, uniqstr);
                    continue;
                }
                // Stop at the first event that was already handled.
                if (seen.containsKey(uniqstr)) {
                    log.debug(decrypt(-2256, -31004), eventId, uniqstr);
                    // Because records arrive newest first, everything older than this one was
                    // handled by an earlier pass. The finally block still closes the iterator on
                    // this early return.
                    return;
                }
                // On the first pass, or the first after run clears seen, only the newest
                // qualifying record is stored as a starting mark and nothing is blocked. For
                // example, with records R3, R2 and R1 at startup, R3 is stored and the pass ends.
                // The next pass handles records newer than R3 and stops when it reaches R3.
                if (seen.isEmpty()) {
                    seen.put(uniqstr, true);
                    return;
                }
                // The record is stored before its fields are checked, so a record rejected by the
                // checks below is not read again in a later pass.
                seen.put(uniqstr, true);

                // Collect needed properties
                if (strings == null || strings.length <= 0) continue;
                boolean valid = false;
                String ip = "";
                String user = "";
                if (eventId == logonEventId) {
                    // The address is taken from the first insertion string that parses as an IP,
                    // and the user name always comes from position 5. The length check means
                    // records with fewer than six strings yield nothing.
                    for (String s : strings) {
                        if (LibNet.isValidIp(s) && strings.length > 5) {
                            ip = s;
                            user = strings[5];
                            if (Lib.isNotEmpty(user) && !user.endsWith("")) {
                                valid = true;
                                break;
                            }
                        }
                    }
                }

                // An empty user name, or one containing a space, drops the record.
                if (!valid || !Lib.isNotEmpty(user) || user.contains(" ")) continue;

                if (!LibNet.isValidIp(ip)) {
                    log.info(decrypt(-2272, -19629), ip);
                    continue;
                }
                // One fixed decoded address is never added and is logged at info level instead.
                if (ip.equals(decrypt(-2261, 28222))) {
                    log.info(decrypt(-2248, -15050), ip);
                    continue;
                }
                // The reserved user name is excluded only when config.excludeReservedUser is set.
                // The name is compared in lower case, so differences in letter case do not matter.
                if (config.excludeReservedUser && user.toLowerCase().equals(decrypt(-2244, 13514))) {
                    log.info(decrypt(-2264, 9958), ip);
                    continue;
                }

                // The dedup key combines event ID, address and user through a decoded format
                // string.
                String key = String.format(decrypt(-2268, -7998), eventId, ip, user);
                if (!processed.containsKey(key)) {
                    log.info(decrypt(-2250, -19519), eventId, user, ip, uniqstr);
                    // Checking contains first means an existing pair is not added twice, and the
                    // "added" log line appears only for new entries.
                    if (!blockList.contains(ip, user)) {
                        blockList.add(ip, user);
                        log.info(decrypt(-2249, -21435), ip, user);
                    }
                    processed.put(key, "");
                }
            }

        } catch (Win32Exception we) {
            log.error(decrypt(-2266, 6923), we.toString());
            log.error(Lib.getStackTrace(we));
        } catch (Exception e) {
            log.error(decrypt(-2255, -6674), e.toString());
        } finally {
            // This also runs on the early returns above, so the iterator is closed on every exit
            // path once it has been opened.
            if (iter != null) iter.close();
        }
    }

    /**
     * Runs an external command, parses each output line into a host and a port field, and adds new
     * pairs to the block list. Exceptions are not caught here, so one thrown from this method
     * leaves run.
     */
    private void pollConnections() {
        // The two decoded strings form the command and its argument, and the output is split on
        // "\n" alone.
        String out = Lib.systemOutput(new String[]{decrypt(-2241, -14640), decrypt(-2252, 5489)});
        for (String line : out.split("\n")) {
            // Trimming also removes a trailing "\r" when the output uses CRLF line endings.
            line = line.trim();
            // Lines containing the decoded marker, such as header lines, are skipped.
            if (line.contains(decrypt(-2265, 8343))) continue;
            // The line is split on a decoded separator. Lines with fewer than two fields are
            // dropped, and any fields after the second are ignored.
            String[] parts = line.split(decrypt(-2270, -8671));
            if (parts.length < 2) continue;

            String host = parts[0].trim();
            // The port field is lower-cased, so the comparisons below ignore case.
            String port = parts[1].trim().toLowerCase();

            if (!host.startsWith("")) continue;
            if (port.endsWith("")) continue;

            // Backslashes become spaces and are then trimmed away. For example, "\\\\srv" becomes
            // "  srv" and then "srv".
            host = host.replace('\\', ' ').trim();
            if (Lib.isEmpty(host)) continue;
            if (host.contains("")) log.info(decrypt(-2260, 32206), host);
            // A host that is not already an IP is resolved by name, and the result replaces it, so
            // a failed lookup can leave host empty and be caught by the next check.
            if (!LibNet.isValidIp(host)) host = LibNet.getIpByHostname(host);

            if (Lib.isEmpty(host)) continue;
            // A value that is still not a valid IP is only logged. Processing continues with it.
            if (!LibNet.isValidIp(host)) {
                log.info(decrypt(-2263, -15467), host);
            }
            // Two fixed decoded port values are skipped, each with its own info message.
            if (port.equals(decrypt(-2262, -21044))) {
                log.info(decrypt(-2243, -32383), host);
                continue;
            }
            if (port.equals(decrypt(-2271, -10444))) {
                log.info(decrypt(-2245, -27917), host);
                continue;
            }

            log.info(decrypt(-2247, -3634), host, port);
            // An empty port field is skipped, and the whole trimmed line is logged for diagnosis.
            if (port.equals("")) {
                log.info(decrypt(-2251, -20645), host, port, line);
                continue;
            }
            // As in scan, contains is checked before add so each pair is added and logged once.
            if (blockList.contains(host, port)) continue;
            blockList.add(host, port);
            log.info(decrypt(-2269, -1908), host, port);
        }
    }

    @Override
    public void run() {
        while (true) {
            // Bounds the memory used by seen. Clearing it makes the next scan treat its newest
            // record as a fresh starting mark instead of blocking anything.
            if (seen.size() > 10000) {
                seen.clear();
            }
            log.debug(decrypt(-2259, 18841));
            scan();
            log.debug(decrypt(-2267, 15073));
            // Runs after scan finishes on every cycle, including when scan returned early or
            // caught an exception.
            pollConnections();
            Lib.sleep(5000);
        }
    }

    /**
     * Filled once by the static initializer with 30 slots. A slot may stay null, and decrypt
     * returns an empty string for such a slot.
     */
    private static final String[] encodedStrings;

    /**
     * Lazy cache of decoded results, the same length as encodedStrings. Each slot is filled on the
     * first decrypt call for that index.
     */
    private static final String[] decodedStrings;

    /**
     * Maps encodedIndex to a table slot, decodes that slot once with key material from key2 and
     * the slot's first character, then caches and returns the result. Callers must pass an
     * encodedIndex whose slot falls below 30, or the array access throws.
     */
    private static String decrypt(int encodedIndex, int key2) {
        // XOR with the constant, then keep the low 16 bits. For example, -2242 is 0xFFFFF73E, and
        // XOR with 0xFFFFF72C gives 0x12, which is slot 18.
        final int index = (encodedIndex ^ 0xfffff72c) & 0xffff;
        if (decodedStrings[index] == null) {
            if (encodedStrings[index] == null) return "";
            char[] charArray = encodedStrings[index].toCharArray();
            int key1 = 0;
            // The low byte of the first character picks key1 from the table below. A byte of 255
            // falls to the default and gives 0. The first character is itself decoded by the loop
            // further down.
            switch(charArray[0] & 255) {
                case 0:
                    key1 = 71;
                    break;
                case 1:
                    key1 = 112;
                    break;
                case 2:
                    key1 = 16;
                    break;
                case 3:
                    key1 = 254;
                    break;
                case 4:
                    key1 = 30;
                    break;
                case 5:
                    key1 = 68;
                    break;
                case 6:
                    key1 = 10;
                    break;
                case 7:
                    key1 = 49;
                    break;
                case 8:
                    key1 = 200;
                    break;
                case 9:
                    key1 = 238;
                    break;
                case 10:
                    key1 = 163;
                    break;
                case 11:
                    key1 = 209;
                    break;
                case 12:
                    key1 = 99;
                    break;
                case 13:
                    key1 = 74;
                    break;
                case 14:
                    key1 = 251;
                    break;
                case 15:
                    key1 = 155;
                    break;
                case 16:
                    key1 = 213;
                    break;
                case 17:
                    key1 = 22;
                    break;
                case 18:
                    key1 = 133;
                    break;
                case 19:
                    key1 = 33;
                    break;
                case 20:
                    key1 = 97;
                    break;
                case 21:
                    key1 = 172;
                    break;
                case 22:
                    key1 = 58;
                    break;
                case 23:
                    key1 = 106;
                    break;
                case 24:
                    key1 = 210;
                    break;
                case 25:
                    key1 = 130;
                    break;
                case 26:
                    key1 = 207;
                    break;
                case 27:
                    key1 = 176;
                    break;
                case 28:
                    key1 = 225;
                    break;
                case 29:
                    key1 = 18;
                    break;
                case 30:
                    key1 = 23;
                    break;
                case 31:
                    key1 = 208;
                    break;
                case 32:
                    key1 = 168;
                    break;
                case 33:
                    key1 = 129;
                    break;
                case 34:
                    key1 = 183;
                    break;
                case 35:
                    key1 = 32;
                    break;
                case 36:
                    key1 = 151;
                    break;
                case 37:
                    key1 = 29;
                    break;
                case 38:
                    key1 = 146;
                    break;
                case 39:
                    key1 = 84;
                    break;
                case 40:
                    key1 = 181;
                    break;
                case 41:
                    key1 = 60;
                    break;
                case 42:
                    key1 = 125;
                    break;
                case 43:
                    key1 = 184;
                    break;
                case 44:
                    key1 = 167;
                    break;
                case 45:
                    key1 = 220;
                    break;
                case 46:
                    key1 = 190;
                    break;
                case 47:
                    key1 = 158;
                    break;
                case 48:
                    key1 = 248;
                    break;
                case 49:
                    key1 = 229;
                    break;
                case 50:
                    key1 = 88;
                    break;
                case 51:
                    key1 = 31;
                    break;
                case 52:
                    key1 = 111;
                    break;
                case 53:
                    key1 = 227;
                    break;
                case 54:
                    key1 = 141;
                    break;
                case 55:
                    key1 = 203;
                    break;
                case 56:
                    key1 = 57;
                    break;
                case 57:
                    key1 = 114;
                    break;
                case 58:
                    key1 = 193;
                    break;
                case 59:
                    key1 = 64;
                    break;
                case 60:
                    key1 = 132;
                    break;
                case 61:
                    key1 = 131;
                    break;
                case 62:
                    key1 = 47;
                    break;
                case 63:
                    key1 = 46;
                    break;
                case 64:
                    key1 = 126;
                    break;
                case 65:
                    key1 = 191;
                    break;
                case 66:
                    key1 = 226;
                    break;
                case 67:
                    key1 = 65;
                    break;
                case 68:
                    key1 = 222;
                    break;
                case 69:
                    key1 = 118;
                    break;
                case 70:
                    key1 = 187;
                    break;
                case 71:
                    key1 = 12;
                    break;
                case 72:
                    key1 = 212;
                    break;
                case 73:
                    key1 = 67;
                    break;
                case 74:
                    key1 = 159;
                    break;
                case 75:
                    key1 = 4;
                    break;
                case 76:
                    key1 = 230;
                    break;
                case 77:
                    key1 = 56;
                    break;
                case 78:
                    key1 = 178;
                    break;
                case 79:
                    key1 = 233;
                    break;
                case 80:
                    key1 = 199;
                    break;
                case 81:
                    key1 = 50;
                    break;
                case 82:
                    key1 = 82;
                    break;
                case 83:
                    key1 = 5;
                    break;
                case 84:
                    key1 = 134;
                    break;
                case 85:
                    key1 = 113;
                    break;
                case 86:
                    key1 = 13;
                    break;
                case 87:
                    key1 = 156;
                    break;
                case 88:
                    key1 = 25;
                    break;
                case 89:
                    key1 = 35;
                    break;
                case 90:
                    key1 = 17;
                    break;
                case 91:
                    key1 = 149;
                    break;
                case 92:
                    key1 = 128;
                    break;
                case 93:
                    key1 = 170;
                    break;
                case 94:
                    key1 = 140;
                    break;
                case 95:
                    key1 = 139;
                    break;
                case 96:
                    key1 = 150;
                    break;
                case 97:
                    key1 = 61;
                    break;
                case 98:
                    key1 = 98;
                    break;
                case 99:
                    key1 = 122;
                    break;
                case 100:
                    key1 = 219;
                    break;
                case 101:
                    key1 = 48;
                    break;
                case 102:
                    key1 = 20;
                    break;
                case 103:
                    key1 = 192;
                    break;
                case 104:
                    key1 = 24;
                    break;
                case 105:
                    key1 = 196;
                    break;
                case 106:
                    key1 = 53;
                    break;
                case 107:
                    key1 = 221;
                    break;
                case 108:
                    key1 = 76;
                    break;
                case 109:
                    key1 = 189;
                    break;
                case 110:
                    key1 = 135;
                    break;
                case 111:
                    key1 = 3;
                    break;
                case 112:
                    key1 = 239;
                    break;
                case 113:
                    key1 = 177;
                    break;
                case 114:
                    key1 = 217;
                    break;
                case 115:
                    key1 = 63;
                    break;
                case 116:
                    key1 = 89;
                    break;
                case 117:
                    key1 = 59;
                    break;
                case 118:
                    key1 = 21;
                    break;
                case 119:
                    key1 = 249;
                    break;
                case 120:
                    key1 = 83;
                    break;
                case 121:
                    key1 = 15;
                    break;
                case 122:
                    key1 = 142;
                    break;
                case 123:
                    key1 = 38;
                    break;
                case 124:
                    key1 = 153;
                    break;
                case 125:
                    key1 = 201;
                    break;
                case 126:
                    key1 = 96;
                    break;
                case 127:
                    key1 = 86;
                    break;
                case 128:
                    key1 = 100;
                    break;
                case 129:
                    key1 = 180;
                    break;
                case 130:
                    key1 = 69;
                    break;
                case 131:
                    key1 = 62;
                    break;
                case 132:
                    key1 = 137;
                    break;
                case 133:
                    key1 = 231;
                    break;
                case 134:
                    key1 = 80;
                    break;
                case 135:
                    key1 = 107;
                    break;
                case 136:
                    key1 = 242;
                    break;
                case 137:
                    key1 = 246;
                    break;
                case 138:
                    key1 = 117;
                    break;
                case 139:
                    key1 = 205;
                    break;
                case 140:
                    key1 = 72;
                    break;
                case 141:
                    key1 = 42;
                    break;
                case 142:
                    key1 = 232;
                    break;
                case 143:
                    key1 = 144;
                    break;
                case 144:
                    key1 = 121;
                    break;
                case 145:
                    key1 = 160;
                    break;
                case 146:
                    key1 = 234;
                    break;
                case 147:
                    key1 = 166;
                    break;
                case 148:
                    key1 = 148;
                    break;
                case 149:
                    key1 = 194;
                    break;
                case 150:
                    key1 = 185;
                    break;
                case 151:
                    key1 = 45;
                    break;
                case 152:
                    key1 = 161;
                    break;
                case 153:
                    key1 = 171;
                    break;
                case 154:
                    key1 = 165;
                    break;
                case 155:
                    key1 = 247;
                    break;
                case 156:
                    key1 = 77;
                    break;
                case 157:
                    key1 = 175;
                    break;
                case 158:
                    key1 = 105;
                    break;
                case 159:
                    key1 = 235;
                    break;
                case 160:
                    key1 = 54;
                    break;
                case 161:
                    key1 = 6;
                    break;
                case 162:
                    key1 = 95;
                    break;
                case 163:
                    key1 = 41;
                    break;
                case 164:
                    key1 = 202;
                    break;
                case 165:
                    key1 = 14;
                    break;
                case 166:
                    key1 = 174;
                    break;
                case 167:
                    key1 = 236;
                    break;
                case 168:
                    key1 = 115;
                    break;
                case 169:
                    key1 = 110;
                    break;
                case 170:
                    key1 = 73;
                    break;
                case 171:
                    key1 = 157;
                    break;
                case 172:
                    key1 = 109;
                    break;
                case 173:
                    key1 = 215;
                    break;
                case 174:
                    key1 = 28;
                    break;
                case 175:
                    key1 = 66;
                    break;
                case 176:
                    key1 = 127;
                    break;
                case 177:
                    key1 = 36;
                    break;
                case 178:
                    key1 = 204;
                    break;
                case 179:
                    key1 = 218;
                    break;
                case 180:
                    key1 = 7;
                    break;
                case 181:
                    key1 = 241;
                    break;
                case 182:
                    key1 = 250;
                    break;
                case 183:
                    key1 = 253;
                    break;
                case 184:
                    key1 = 90;
                    break;
                case 185:
                    key1 = 104;
                    break;
                case 186:
                    key1 = 79;
                    break;
                case 187:
                    key1 = 87;
                    break;
                case 188:
                    key1 = 27;
                    break;
                case 189:
                    key1 = 182;
                    break;
                case 190:
                    key1 = 243;
                    break;
                case 191:
                    key1 = 8;
                    break;
                case 192:
                    key1 = 136;
                    break;
                case 193:
                    key1 = 252;
                    break;
                case 194:
                    key1 = 240;
                    break;
                case 195:
                    key1 = 9;
                    break;
                case 196:
                    key1 = 39;
                    break;
                case 197:
                    key1 = 102;
                    break;
                case 198:
                    key1 = 152;
                    break;
                case 199:
                    key1 = 145;
                    break;
                case 200:
                    key1 = 124;
                    break;
                case 201:
                    key1 = 116;
                    break;
                case 202:
                    key1 = 26;
                    break;
                case 203:
                    key1 = 186;
                    break;
                case 204:
                    key1 = 162;
                    break;
                case 205:
                    key1 = 211;
                    break;
                case 206:
                    key1 = 93;
                    break;
                case 207:
                    key1 = 108;
                    break;
                case 208:
                    key1 = 223;
                    break;
                case 209:
                    key1 = 120;
                    break;
                case 210:
                    key1 = 11;
                    break;
                case 211:
                    key1 = 103;
                    break;
                case 212:
                    key1 = 224;
                    break;
                case 213:
                    key1 = 173;
                    break;
                case 214:
                    key1 = 51;
                    break;
                case 215:
                    key1 = 40;
                    break;
                case 216:
                    key1 = 198;
                    break;
                case 217:
                    key1 = 119;
                    break;
                case 218:
                    key1 = 101;
                    break;
                case 219:
                    key1 = 55;
                    break;
                case 220:
                    key1 = 164;
                    break;
                case 221:
                    key1 = 245;
                    break;
                case 222:
                    key1 = 206;
                    break;
                case 223:
                    key1 = 92;
                    break;
                case 224:
                    key1 = 188;
                    break;
                case 225:
                    key1 = 214;
                    break;
                case 226:
                    key1 = 169;
                    break;
                case 227:
                    key1 = 43;
                    break;
                case 228:
                    key1 = 255;
                    break;
                case 229:
                    key1 = 75;
                    break;
                case 230:
                    key1 = 81;
                    break;
                case 231:
                    key1 = 44;
                    break;
                case 232:
                    key1 = 228;
                    break;
                case 233:
                    key1 = 143;
                    break;
                case 234:
                    key1 = 179;
                    break;
                case 235:
                    key1 = 154;
                    break;
                case 236:
                    key1 = 244;
                    break;
                case 237:
                    key1 = 70;
                    break;
                case 238:
                    key1 = 37;
                    break;
                case 239:
                    key1 = 237;
                    break;
                case 240:
                    key1 = 123;
                    break;
                case 241:
                    key1 = 216;
                    break;
                case 242:
                    key1 = 195;
                    break;
                case 243:
                    key1 = 138;
                    break;
                case 244:
                    key1 = 1;
                    break;
                case 245:
                    key1 = 52;
                    break;
                case 246:
                    key1 = 19;
                    break;
                case 247:
                    key1 = 85;
                    break;
                case 248:
                    key1 = 147;
                    break;
                case 249:
                    key1 = 78;
                    break;
                case 250:
                    key1 = 2;
                    break;
                case 251:
                    key1 = 91;
                    break;
                case 252:
                    key1 = 197;
                    break;
                case 253:
                    key1 = 34;
                    break;
                case 254:
                    key1 = 94;
                    break;
                default:
                    key1 = 0;
                    break;
            }
            // keyA is the low byte of key2 minus key1, wrapped back into the range 0 to 255. For
            // example, key2 = -12008 is 0xFFFFD118, whose low byte is 24. With key1 = 200, keyA =
            // 24 - 200 + 256 = 80.
            int keyA = (key2 & 0xff) - key1;
            if (keyA < 0) {
                keyA += 256;
            }
            // keyB comes from the second byte of key2 in the same way. In the example, 0xD1 is
            // 209, and 209 - 200 gives 9.
            int keyB = ((key2 & 0xffff) >>> 8) - key1;
            if (keyB < 0) {
                keyB += 256;
            }
            // Characters at even positions are decoded with keyA and those at odd positions with
            // keyB, each key advancing independently.
            for (int i = 0; i < charArray.length; i++) {
                char c = charArray[i];
                if (i % 2 == 0) {
                    charArray[i] = (char) (c ^ keyA);
                    // The key is rotated right by 3 within eight bits, then mixed with the
                    // just-decoded character, so each key depends on all earlier output and the
                    // characters must be decoded in order from position 0. For example, 80 rotated
                    // right by 3 is 10, before the XOR.
                    keyA = ((keyA >>> 3 | keyA << 5) ^ charArray[i]) & 0xff;
                } else {
                    charArray[i] = (char) (c ^ keyB);
                    keyB = ((keyB >>> 3 | keyB << 5) ^ charArray[i]) & 0xff;
                }
            }
            // Interned and cached, so later calls with the same index return the same instance
            // without decoding again.
            decodedStrings[index] = new String(charArray).intern();
        }
        return decodedStrings[index];
    }

    // Unpacks the string table: each entry is preceded by its length, and two data blocks follow each other.
    static {
        // Room for exactly 30 entries, and both blocks together must not hold more parts than
        // that.
        String[] strings = new String[30];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first part's length is fixed here; every later length is read from the character
        // that precedes that part in the data.
        char partLength = '\u001a';
        // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first part. For
        // later parts, the same step moves past the length character.
        int pos = -1;
        boolean secondBlock = false;
        while (dataLength > 0) {
            pos++;
            String part = data.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            int k = 0;
            do {
                int mask;
                // Each character is XORed with one of seven masks, chosen by its position within
                // the part modulo 7, so the mask sequence restarts for every part.
                switch (k % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
                k++;
            } while (k < chars.length);
            strings[count++] = new String(chars).intern();
            // Moves pos to the next length character. While data remains, that character becomes
            // the next part's length and the loop continues.
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            // The loop stops only after the second block has been used up.
            if (secondBlock) {
                break;
            }
            // Switches to the second block and resets pos. The first part of this block uses the
            // fixed length '0', which is 48.
            data = "";
            dataLength = "".length();
            partLength = '0';
            pos = -1;
            secondBlock = true;
        }
        // The decoded parts become the source table for decrypt, in the order they were read.
        encodedStrings = strings;
        // The cache starts empty and is filled one slot at a time by decrypt.
        decodedStrings = new String[30];
    }
}
