/*
 * Polls for logons on a background thread and feeds what it finds into the shared BlockList. Each
 * round, run scans the local Windows Security event log newest-first for successful-logon records.
 * It pulls an IP address and user name from each record's strings and adds new pairs to the block
 * list. It then runs an external command and does the same with the host and login-type pairs
 * parsed from its output. seenEvents persists across rounds, so each log scan stops at the first
 * record an earlier round already handled.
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

public class LogonMonitor extends Thread {
    private Logger logger = null;
    private Config settings = null;
    /**
     * Holds the logon records handled so far, keyed by their joined strings, and grows across
     * calls until run empties it past 10000 entries.
     */
    private Map<String, Boolean> seenEvents = null;
    /**
     * Windows Security log ID for a successful logon; records with any other ID are skipped before
     * every other check.
     */
    private final int logonEventId = 4624;
    private final int logoffEventId = 4634;
    private BlockList blocker = null;

    /**
     * Takes the shared Config and BlockList instances once, so every later scan reads settings
     * from, and writes entries to, those same objects.
     */
    public LogonMonitor() {
        logger = LoggerFactory.getLogger(getClass());
        settings = Config.getInstance();
        seenEvents = new HashMap<>();
        blocker = BlockList.getInstance();
    }

    /**
     * Reads records newest first and stops at whichever comes first: a record already in
     * seenEvents, the time budget running out, or the end of the log. foundEntries lives only for
     * this call, so a given event/IP/user key is reported at most once per scan. A return from
     * inside the try still runs the finally block, so the iterator is closed on every exit path.
     */
    public void scanSecurityLog() {
        int startTime = LibDate.unixTimestamp();
        Advapi32Util.EventLogIterator iter = null;
        try {
            Map<String, String> foundEntries = new HashMap<>();

            // 8 = read the log backwards, newest records first
            iter = new Advapi32Util.EventLogIterator(null, decode(-21738, 12227), 8);

            while (iter.hasNext()) {
                Advapi32Util.EventLogRecord record = iter.next();
                int eventId = record.getEventId();
                String[] eventSpecificInfo = record.getStrings();
                String messageContents = Lib.join(eventSpecificInfo, "");

                if (eventId != logonEventId) {
                    continue;
                }
                // The budget counts Unix-timestamp steps from startTime, so a scan started at 1000
                // stops at the first logon record read once the clock reads 1003. Non-logon
                // records are skipped before this check and never end the scan.
                if (LibDate.unixTimestamp() >= startTime + 3) {
                    return;
                }
                // Records whose joined text contains either marker are passed over without
                // entering seenEvents, so later scans meet them and skip them again.
                if (messageContents.contains(decode(-21752, 15012)) || messageContents.contains(decode(-21729, 17624))) {
                    logger.debug(decode(-21756, 14316), eventId, messageContents);
                    continue;
                }

                // Events already handled in an earlier pass end the scan
                if (seenEvents.containsKey(messageContents)) {
                    logger.debug(decode(-21758, 28499), eventId, messageContents);
                    return;
                }
                // When nothing has been seen yet, the newest logon record becomes the baseline and
                // the scan ends without blocking anything. The next scan handles only newer
                // records and stops when it reaches that one. The same happens again after run
                // clears the map.
                if (seenEvents.isEmpty()) {
                    seenEvents.put(messageContents, true);
                    return;
                } else {
                    seenEvents.put(messageContents, true);
                }

                if (eventSpecificInfo != null && eventSpecificInfo.length > 0) {
                    String ipAddr = "", loggedInUser = "";
                    boolean validLogon = false;

                    if (eventId == logonEventId) {
                        // Takes the first string that parses as an IP address and reads the user
                        // name from position 5 of the same array. Records with five or fewer
                        // strings never match, which leaves ipAddr empty.
                        for (String str : eventSpecificInfo) {
                            if (LibNet.isValidIp(str) && eventSpecificInfo.length > 5) {
                                ipAddr = str;
                                loggedInUser = eventSpecificInfo[5];
                                if (Lib.isNotEmpty(loggedInUser) && !loggedInUser.endsWith("")) {
                                    validLogon = true;
                                    break;
                                }
                            }
                        }
                    }

                    // User names containing a space are not acted on.
                    if (validLogon && Lib.isNotEmpty(loggedInUser) && !loggedInUser.contains(" ")) {
                        if (!LibNet.isValidIp(ipAddr)) {
                            logger.info(decode(-21747, 11904), ipAddr);
                            continue;
                        }
                        // One fixed address, and one fixed user name (compared in lower case) when
                        // excludeReservedUser is set, are logged and never blocked.
                        if (ipAddr.equals(decode(-21760, -385))) {
                            logger.info(decode(-21736, -10066), ipAddr);
                            continue;
                        }
                        if (settings.excludeReservedUser && loggedInUser.toLowerCase().equals(decode(-21757, -24844))) {
                            logger.info(decode(-21737, -4958), ipAddr);
                            continue;
                        }

                        // The key combines event ID, address and user, so repeats of the same
                        // triple within this scan are dropped before logging.
                        String key = String.format(decode(-21735, -1618), eventId, ipAddr, loggedInUser);
                        if (foundEntries.containsKey(key)) {
                            continue;
                        }
                        logger.info(decode(-21753, 11893), eventId, loggedInUser, ipAddr, messageContents);
                        // Checking the block list first means a pair already present is neither
                        // added twice nor logged again.
                        if (!blocker.contains(ipAddr, loggedInUser)) {
                            blocker.add(ipAddr, loggedInUser);
                            logger.info(decode(-21739, 15425), ipAddr, loggedInUser);
                        }
                        foundEntries.put(key, "");
                    }
                }
            }
        } catch (Win32Exception e) {
            logger.error(decode(-21759, 26883), e.toString());
            logger.error(Lib.getStackTrace(e));
        } catch (Exception e) {
            logger.error(decode(-21733, -4208), e.toString());
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    /**
     * Runs an external command and treats each output line as a remote party plus a login type,
     * split on a separator; lines without a second field are skipped. The party name has
     * backslashes turned into spaces and, if it is a host name, is resolved to an IP. An empty
     * resolution drops the line, while a non-IP result is logged and still used. Two login types
     * are logged and ignored, and the remaining pairs go into the block list unless already
     * present.
     */
    private void scanCommandOutput() {
        final String[] output = Lib.systemOutput(new String[]{decode(-21744, 6922), decode(-21754, -4438)}).split("\n");
        for (String line : output) {
            line = line.trim();
            if (line.contains(decode(-21749, -16473))) {
                continue;
            }

            String[] parts = line.split(decode(-21731, 6198));
            if (parts.length < 2) continue;
            String who = parts[0].trim();
            String loginType = parts[1].trim().toLowerCase();

            if (!who.startsWith("")) continue;
            if (loginType.endsWith("")) continue;
            // For example, a value of the form \\name becomes name once the backslashes turn into
            // spaces and are trimmed.
            who = who.replace('\\', ' ').trim();

            if (Lib.isEmpty(who)) continue;
            if (who.contains("")) logger.info(decode(-21740, 4063), who);

            if (!LibNet.isValidIp(who)) who = LibNet.getIpByHostname(who);
            if (Lib.isEmpty(who)) continue;
            if (!LibNet.isValidIp(who)) logger.info(decode(-21755, 12223), who);
            if (loginType.equals(decode(-21734, -2661))) {
                logger.info(decode(-21730, -4656), who);
                continue;
            }

            if (loginType.equals(decode(-21751, 21409))) {
                logger.info(decode(-21732, 14616), who);
                continue;
            }

            logger.info(decode(-21742, -16961), who, loginType);
            if (loginType.equals("")) {
                logger.info(decode(-21750, 20564), who, loginType, line);
                continue;
            }

            if (!blocker.contains(who, loginType)) {
                blocker.add(who, loginType);
                logger.info(decode(-21743, 3280), who, loginType);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            // Bounding the map keeps memory fixed across the endless loop. Clearing it makes the
            // next log scan set a fresh baseline instead of processing older records.
            if (seenEvents.size() > 10000) {
                seenEvents.clear();
            }

            logger.debug(decode(-21748, 12628));
            scanSecurityLog();

            logger.debug(decode(-21741, -11910));
            scanCommandOutput();

            // Pause between rounds; new log records wait until the next round.
            Lib.sleep(5000);
        }
    }

    /**
     * Filled once by the static initializer with one raw string per slot; decode reads it by slot
     * index.
     */
    private static final String[] encodedStrings;
    /**
     * Per-slot cache of decoded results, so a slot is normally unpacked once. It is a plain array
     * with no locking, so concurrent first calls may each decode the same slot and store equal
     * interned strings.
     */
    private static final String[] decodedStrings;

    // Decodes and caches the string at the slot selected by the first argument
    private static String decode(int encodedIndex, int keyHint) {
        // The first argument selects a slot by XOR with a fixed mask, keeping the low 16 bits. For
        // example, -21738 is 0xFFFFAB16, and 0xFFFFAB16 ^ 0xFFFFAB11 = 0x7, so it reads slot 7;
        // -21760 gives 0x11, slot 17. The 30 call sites in this class each map to a different slot
        // in 0..29.
        int i = (encodedIndex ^ 0xFFFFAB11) & 0xFFFF;
        // A cached result is returned without using keyHint again, and the empty result for an
        // unfilled slot is never cached.
        if (decodedStrings[i] != null) return decodedStrings[i];
        if (encodedStrings[i] == null) return "";
        char[] buf = encodedStrings[i].toCharArray();
        // The low byte of the stored first character picks a key from a fixed 256-entry table,
        // with 255 falling to the default.
        int key = switch (buf[0] & 0xFF) {
            case 0 -> 114; case 1 -> 15; case 2 -> 11; case 3 -> 58; case 4 -> 48; case 5 -> 143; case 6 -> 77; case 7 -> 105;
            case 8 -> 140; case 9 -> 206; case 10 -> 134; case 11 -> 117; case 12 -> 175; case 13 -> 249; case 14 -> 152; case 15 -> 216;
            case 16 -> 245; case 17 -> 231; case 18 -> 202; case 19 -> 146; case 20 -> 67; case 21 -> 186; case 22 -> 3; case 23 -> 78;
            case 24 -> 204; case 25 -> 205; case 26 -> 191; case 27 -> 115; case 28 -> 141; case 29 -> 98; case 30 -> 246; case 31 -> 123;
            case 32 -> 161; case 33 -> 184; case 34 -> 108; case 35 -> 224; case 36 -> 87; case 37 -> 26; case 38 -> 39; case 39 -> 27;
            case 40 -> 244; case 41 -> 157; case 42 -> 159; case 43 -> 103; case 44 -> 57; case 45 -> 49; case 46 -> 37; case 47 -> 102;
            case 48 -> 222; case 49 -> 164; case 50 -> 96; case 51 -> 71; case 52 -> 111; case 53 -> 13; case 54 -> 125; case 55 -> 226;
            case 56 -> 218; case 57 -> 229; case 58 -> 128; case 59 -> 193; case 60 -> 84; case 61 -> 81; case 62 -> 113; case 63 -> 225;
            case 64 -> 192; case 65 -> 25; case 66 -> 1; case 67 -> 124; case 68 -> 31; case 69 -> 248; case 70 -> 82; case 71 -> 178;
            case 72 -> 131; case 73 -> 194; case 74 -> 195; case 75 -> 240; case 76 -> 89; case 77 -> 80; case 78 -> 8; case 79 -> 239;
            case 80 -> 132; case 81 -> 174; case 82 -> 4; case 83 -> 228; case 84 -> 88; case 85 -> 63; case 86 -> 55; case 87 -> 41;
            case 88 -> 18; case 89 -> 209; case 90 -> 165; case 91 -> 50; case 92 -> 149; case 93 -> 121; case 94 -> 230; case 95 -> 34;
            case 96 -> 79; case 97 -> 221; case 98 -> 42; case 99 -> 211; case 100 -> 208; case 101 -> 76; case 102 -> 112; case 103 -> 243;
            case 104 -> 156; case 105 -> 73; case 106 -> 23; case 107 -> 189; case 108 -> 133; case 109 -> 53; case 110 -> 196; case 111 -> 151;
            case 112 -> 145; case 113 -> 197; case 114 -> 234; case 115 -> 101; case 116 -> 110; case 117 -> 212; case 118 -> 150; case 119 -> 94;
            case 120 -> 220; case 121 -> 163; case 122 -> 52; case 123 -> 0; case 124 -> 47; case 125 -> 35; case 126 -> 251; case 127 -> 38;
            case 128 -> 70; case 129 -> 12; case 130 -> 17; case 131 -> 233; case 132 -> 147; case 133 -> 75; case 134 -> 179; case 135 -> 109;
            case 136 -> 51; case 137 -> 5; case 138 -> 28; case 139 -> 2; case 140 -> 83; case 141 -> 144; case 142 -> 155; case 143 -> 177;
            case 144 -> 158; case 145 -> 91; case 146 -> 36; case 147 -> 62; case 148 -> 160; case 149 -> 69; case 150 -> 214; case 151 -> 6;
            case 152 -> 154; case 153 -> 203; case 154 -> 130; case 155 -> 64; case 156 -> 19; case 157 -> 16; case 158 -> 173; case 159 -> 92;
            case 160 -> 30; case 161 -> 137; case 162 -> 232; case 163 -> 198; case 164 -> 32; case 165 -> 104; case 166 -> 7; case 167 -> 169;
            case 168 -> 253; case 169 -> 116; case 170 -> 188; case 171 -> 236; case 172 -> 86; case 173 -> 59; case 174 -> 65; case 175 -> 227;
            case 176 -> 95; case 177 -> 250; case 178 -> 54; case 179 -> 210; case 180 -> 136; case 181 -> 56; case 182 -> 168; case 183 -> 139;
            case 184 -> 217; case 185 -> 33; case 186 -> 167; case 187 -> 242; case 188 -> 171; case 189 -> 97; case 190 -> 135; case 191 -> 138;
            case 192 -> 122; case 193 -> 200; case 194 -> 215; case 195 -> 21; case 196 -> 106; case 197 -> 107; case 198 -> 90; case 199 -> 93;
            case 200 -> 100; case 201 -> 172; case 202 -> 162; case 203 -> 43; case 204 -> 61; case 205 -> 247; case 206 -> 176; case 207 -> 40;
            case 208 -> 185; case 209 -> 46; case 210 -> 142; case 211 -> 190; case 212 -> 219; case 213 -> 127; case 214 -> 10; case 215 -> 22;
            case 216 -> 120; case 217 -> 85; case 218 -> 182; case 219 -> 153; case 220 -> 201; case 221 -> 223; case 222 -> 9; case 223 -> 237;
            case 224 -> 180; case 225 -> 68; case 226 -> 44; case 227 -> 207; case 228 -> 254; case 229 -> 24; case 230 -> 213; case 231 -> 66;
            case 232 -> 45; case 233 -> 72; case 234 -> 183; case 235 -> 118; case 236 -> 20; case 237 -> 166; case 238 -> 29; case 239 -> 255;
            case 240 -> 187; case 241 -> 99; case 242 -> 129; case 243 -> 199; case 244 -> 14; case 245 -> 74; case 246 -> 238; case 247 -> 252;
            case 248 -> 235; case 249 -> 126; case 250 -> 148; case 251 -> 241; case 252 -> 119; case 253 -> 181; case 254 -> 60;
            default -> 170;
        };

        // Two running keys come from keyHint's low and second bytes, each minus the table key
        // modulo 256. With keyHint 12227 (0x2FC3) and a table key of 100, initValue = 195 - 100 =
        // 95 and keyValue = 47 - 100 + 256 = 203.
        int initValue = (keyHint & 0xFF) - key;
        if (initValue < 0) initValue += 256;
        int keyValue = ((keyHint & 0xFFFF) >>> 8) - key;
        if (keyValue < 0) keyValue += 256;

        // Even and odd positions use separate keys. After each XOR, that key is rotated right by 3
        // within 8 bits and mixed with the decoded character, so 95 becomes 235 before the XOR.
        // Every character therefore depends on all earlier ones of the same parity.
        for (int n = 0; n < buf.length; ++n) {
            if ((n % 2) == 0) {
                buf[n] ^= initValue;
                initValue = (((initValue >>> 3) | (initValue << 5)) ^ buf[n]) & 0xFF;
            } else {
                buf[n] ^= keyValue;
                keyValue = (((keyValue >>> 3) | (keyValue << 5)) ^ buf[n]) & 0xFF;
            }
        }
        // Interning lets repeated results share one String instance, and storing it here fills the
        // cache.
        decodedStrings[i] = new String(buf).intern();
        return decodedStrings[i];
    }

    static {
        // Unpacks the embedded data into slots in order. The first segment is '2' (50) characters
        // long, and after each segment the next character gives the next segment's length. When
        // the first block runs out, a second block starting with length '"' (34) is read the same
        // way, and the loop ends after that one.
        final String[] strings = new String[30];
        int n = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = '2';
        int index = -1;
        boolean secondPart = false;

        while (dataLength > 0) {
            index++;
            char[] buf = data.substring(index, index + partLength).toCharArray();
            int lp = 0;
            // XOR each character with a key picked by its position
            do {
                int key;
                // Keys repeat with period 7: positions 0, 7 and 14 use 73, position 1 uses 122,
                // and positions 6 and 13 use 65.
                switch (lp % 7) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 40;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 14;
                        break;
                    default:
                        key = 65;
                        break;
                }
                buf[lp] = (char) (buf[lp] ^ key);
                lp++;
            } while (lp < buf.length);
            strings[n++] = new String(buf).intern();

            // Advancing past the segment lands index on its length character, and the increment at
            // the loop's top then steps past it.
            index += partLength;
            if (index < dataLength) {
                partLength = data.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            // continue with the second block of encoded data
            data = "";
            dataLength = data.length();
            partLength = '"';
            index = -1;
            secondPart = true;
        }
        // Assigned only after every segment is read, so decode never sees a partly filled array;
        // the cache starts empty with the same 30 slots.
        encodedStrings = strings;
        decodedStrings = new String[30];
    }
}
