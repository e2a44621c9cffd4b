/*
 * Runs as a background thread that, on each round, reads records from a Windows event log through
 * JNA and the output of a system command, pulls IP/user and IP/MAC pairs out of them, and adds new
 * pairs to the shared BlockList. run drives the rounds, calling scanEventLog and then scanHosts
 * and pausing between them. scanEventLog and run share seenEvents: the scan adds each logon line
 * it handles and stops at the first known one, and run clears the map once it grows past 10000
 * entries. Most fixed texts, such as the log name, command, patterns and log messages, come from
 * decodeString, which decodes entries of the tables built in the static block and caches them.
 */
package calrobex.eventlog;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibNet;
import com.sun.jna.platform.win32.Advapi32Util.EventLogIterator;
import com.sun.jna.platform.win32.Advapi32Util.EventLogRecord;
import com.sun.jna.platform.win32.Win32Exception;

import java.util.HashMap;
import java.util.Map;

import calrobex.Config;
import calrobex.block.BlockList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogMonitor extends Thread {
	private Logger logger = null;
	private Config settings = null;
	/**
	 * Joined string texts of logon records already handled, used as stop markers by scanEventLog;
	 * only the keys matter, since every value put is true.
	 */
	private Map<String, Boolean> seenEvents;
	private final int logonEventId = 4624;
	private final int logoffEventId = 4634;
	/**
	 * Shared BlockList singleton; pairs are added only after contains() reports them absent, so
	 * repeated sightings don't add them again.
	 */
	private BlockList store = null;

	/**
	 * Parts unpacked by the static block, indexed by decodeString; a null slot makes decodeString
	 * return an empty string.
	 */
	private static final String[] encodedStrings;
	/**
	 * Lazily filled cache of decoded parts, with the same 30 slots as encodedStrings.
	 */
	private static final String[] decodedStrings;

	// unpacks two length-prefixed chunks of masked strings
	static {
		// At most 30 parts fit; a 31st would throw ArrayIndexOutOfBoundsException while the class
		// loads.
		String[] parts = new String[30];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first part's length comes from this initial value ('1' is 49); every later part's
		// length is read from the character that follows the previous part.
		int partLength = '1';
		int pos = -1;
		boolean lastChunk = false;
		while (packedLength > 0) {
			// Steps past the length character, or on the first pass from -1 to 0, so the substring
			// starts on the part's first character.
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				// Each character is XORed with a mask that cycles with period 7 by position, and
				// the last two positions share 74; position 8, for example, uses 102 because 8 % 7
				// = 1.
				switch (i % 7) {
					case 0:
						mask = 45;
						break;
					case 1:
						mask = 102;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 74;
						break;
					default:
						mask = 74;
						break;
				}
				chars[i] ^= mask;
				i++;
			} while (i < chars.length);
			parts[count++] = new String(chars).intern();

			// Moves pos to the character after this part; if that is still inside the chunk, it
			// holds the next part's length, and pos++ at the top of the loop then steps over it.
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			// After the second chunk ends the loop breaks; after the first, it swaps in the second
			// chunk, which has its own first length of '\f' (12), and resets pos.
			if (lastChunk)
				break;
			lastChunk = true;
			packed = "";
			packedLength = packed.length();
			partLength = '\f';
			pos = -1;
		}
		encodedStrings = parts;
		decodedStrings = new String[30];
	}

	/**
	 * Only wires in the logger and singletons; nothing is scanned until the thread runs.
	 */
	public EventLogMonitor() {
		logger = LoggerFactory.getLogger(this.getClass());

		settings = Config.getInstance();
		seenEvents = new HashMap<>();
		store = BlockList.getInstance();
	}

	/**
	 * Walks event log records, handles only logon events, and turns each new one into an IP/user
	 * pair for the store; it returns early on the time limit, on reaching a seen record, or on the
	 * first logon record when seenEvents is empty.
	 */
	public void scanEventLog() {
		int now = LibDate.unixTimestamp();
		EventLogIterator iter = null;

		try {
			// Per-scan set of eid/ip/user keys, so each pair is logged and checked against the
			// store once per scan even if several records carry it.
			Map<String, String> alerts = new HashMap<>();

			// The iterator is closed in the finally block on every exit path, including the early
			// returns.
			iter = new EventLogIterator(null, decodeString(32682, 30626), 8);
			while (iter.hasNext()) {
				EventLogRecord rec = iter.next();
				int eid = rec.getEventId();
				String[] strings = rec.getStrings();
				// The record's strings, joined with no separator, form the identity used for
				// seenEvents, so two records with identical strings count as the same event.
				String line = Lib.join(strings, "");

				// Non-logon records are skipped before the time check, which therefore runs only
				// when a logon record arrives.
				if (eid != logonEventId)
					continue;
				// a single scan runs for at most 3 seconds
				if (LibDate.unixTimestamp() >= now + 3)
					return;

				// Records whose joined text contains either of two decoded markers are dropped
				// before the seen check, so they never enter seenEvents and never act as stop
				// points.
				if (line.contains(decodeString(32696, -5672)) || line.contains(decodeString(32693, 1191))) {
					logger.debug(decodeString(32672, -17255), eid, line);
					continue;
				}

				// Stopping at a known record means each round handles only the records read before
				// the first one handled in an earlier round.
				if (seenEvents.containsKey(line)) {
					logger.debug(decodeString(32689, -31874), eid, line);
					return;
				}

				// the first scan only remembers the newest event
				if (seenEvents.isEmpty()) {
					// After run clears seenEvents, the next scan also takes this path and records
					// one line without producing a pair.
					seenEvents.put(line, true);
					return;
				} else
					seenEvents.put(line, true);

				if (strings == null || strings.length <= 0)
					continue;

				// level becomes 1 only when a usable user sits alongside an IP; otherwise the
				// record is dropped at the check below.
				int level = 0;
				String ip = "";
				String user = "";

				// the user is taken from the sixth event string
				for (String s : strings) {
					// ip and user are overwritten for each string that is a valid IP, so without a
					// break the last IP string wins; strings.length > 5 guards the read of
					// strings[5].
					if (LibNet.isValidIp(s) && strings.length > 5) {
						ip = s;
						user = strings[5];
						if (Lib.isNotEmpty(user) && !user.endsWith("")) {
							level = 1;
							break;
						}
					}
				}

				// Users containing a space are rejected as well.
				if (level != 1 || !Lib.isNotEmpty(user) || user.contains(" "))
					continue;

				if (!LibNet.isValidIp(ip)) {
					logger.info(decodeString(32674, 32416), ip);
					continue;
				}

				// One specific decoded address is excluded, with an info log.
				if (ip.equals(decodeString(32677, 4834))) {
					logger.info(decodeString(32698, -29477), ip);
					continue;
				}

				// This exclusion applies only when the config flag is set, and the comparison
				// ignores case because user is lowercased first.
				if (settings.excludeReservedUser && user.toLowerCase().equals(decodeString(32703, 12023))) {
					logger.info(decodeString(32688, 2067), ip);
					continue;
				}

				// The key is built from eid, ip and user with a decoded format, so the same user
				// on a different IP gives a new key.
				String key = String.format(decodeString(32684, 12749), eid, ip, user);

				if (alerts.containsKey(key) == false) {
					logger.info(decodeString(32699, -12312), eid, user, ip, line);

					// Only a pair absent from the store is added and logged as added; the info
					// line above is logged for every new key either way.
					if (!store.contains(ip, user)) {
						store.add(ip, user);
						logger.info(decodeString(32681, -22960), ip, user);
					}

					alerts.put(key, "");
				}
			}

		} catch (Win32Exception e) {
			logger.error(decodeString(32697, 22019), e.toString());
			logger.error(Lib.getStackTrace(e));
		} catch (Exception e) {
			logger.error(decodeString(32673, 14155), e.toString());
		} finally {
			if (iter != null)
				iter.close();
		}
	}

	/**
	 * Runs a two-argument system command, parses each output line into an IP and a lowercased MAC,
	 * resolves host names to IPs, and adds new IP/MAC pairs to the store; lines that don't fit are
	 * skipped.
	 */
	private void scanHosts() {
		String output = Lib.systemOutput(
				new String[]{decodeString(32686, -30884), decodeString(32680, -58)});

		// Output is split on "\n" and each line is trimmed, so lines ending in "\r\n" parse too.
		for (String line : output.split("\n")) {
			String l = line.trim();
			if (l.contains(decodeString(32685, -6245)))
				continue;
			// A line needs at least two tokens after splitting on the decoded separator; the first
			// is taken as the IP and the second as the MAC.
			String[] tokens = l.split(decodeString(32702, 21064));
			if (tokens.length < 2)
				continue;
			String ip = tokens[0].trim();
			String mac = tokens[1].trim().toLowerCase();

			if (!ip.startsWith("") || mac.endsWith(""))
				continue;
			// Backslashes become spaces before the trim, so leading and trailing ones drop away;
			// an empty result skips the line.
			if (Lib.isEmpty(ip = ip.replace('\\', ' ').trim()))
				continue;

			if (ip.contains(""))
				logger.info(decodeString(32679, -3225), ip);
			// A first token that is not an IP is resolved as a host name; an empty result skips
			// the line, while a non-empty but still invalid value is logged and processing goes
			// on.
			if (!LibNet.isValidIp(ip))
				ip = LibNet.getIpByHostname(ip);

			if (Lib.isEmpty(ip))
				continue;
			if (!LibNet.isValidIp(ip))
				logger.info(decodeString(32683, 10206), ip);

			// Two particular decoded MAC values are skipped, each with its own log line, before
			// any pair is stored.
			if (mac.equals(decodeString(32692, 8972))) {
				logger.info(decodeString(32701, -6560), ip);
				continue;
			}
			if (mac.equals(decodeString(32678, -23435))) {
				logger.info(decodeString(32700, 18491), ip);
				continue;
			}

			logger.info(decodeString(32691, -5283), ip, mac);

			if (mac.equals("")) {
				logger.info(decodeString(32690, 18902), ip, mac, l);
				continue;
			}

			// Uses the same add-if-absent rule as for users, keyed by ip and mac.
			if (!store.contains(ip, mac)) {
				store.add(ip, mac);
				logger.info(decodeString(32687, -7359), ip, mac);
			}
		}
	}

	/**
	 * Loops with no exit: each round trims seenEvents, scans the log, scans hosts, then pauses
	 * with Lib.sleep(5000). scanEventLog catches its own exceptions, but one thrown out of
	 * scanHosts is not caught here and ends the thread.
	 */
	@Override public void run() {
		while (true) {
			// Clearing bounds memory, but the next scanEventLog then acts as a first scan.
			if (seenEvents.size() > 10000) {
				seenEvents.clear();
			}

			logger.debug(decodeString(32676, -26400));
			scanEventLog();
			logger.debug(decodeString(32675, 15064));
			scanHosts();
			Lib.sleep(5000);
		}
	}

	/**
	 * Maps n to a table slot and returns the cached text, decoding it with a key from k the first
	 * time; an empty string comes back when the slot has no encoded part. For example, n = 32682
	 * (0x7FAA) XOR 0x7FA9 gives slot 3; a slot of 30 or more throws.
	 */
	private static String decodeString(final int n, final int k) {
		int index = (n ^ 0x7fa9) & 0xffff;
		int seed = 0;
		char[] chars = null;
		if (decodedStrings[index] == null) {
			if (encodedStrings[index] == null) return "";
			chars = encodedStrings[index].toCharArray();
			// The low byte of the part's first character selects a seed from this 256-entry table,
			// and default covers 255.
			switch (chars[0] & 0xff) {
				case 0:
					seed = 126;
					break;
				case 1:
					seed = 60;
					break;
				case 2:
					seed = 48;
					break;
				case 3:
					seed = 130;
					break;
				case 4:
					seed = 64;
					break;
				case 5:
					seed = 98;
					break;
				case 6:
					seed = 253;
					break;
				case 7:
					seed = 134;
					break;
				case 8:
					seed = 79;
					break;
				case 9:
					seed = 183;
					break;
				case 10:
					seed = 138;
					break;
				case 11:
					seed = 75;
					break;
				case 12:
					seed = 92;
					break;
				case 13:
					seed = 216;
					break;
				case 14:
					seed = 196;
					break;
				case 15:
					seed = 171;
					break;
				case 16:
					seed = 161;
					break;
				case 17:
					seed = 129;
					break;
				case 18:
					seed = 132;
					break;
				case 19:
					seed = 74;
					break;
				case 20:
					seed = 36;
					break;
				case 21:
					seed = 180;
					break;
				case 22:
					seed = 152;
					break;
				case 23:
					seed = 190;
					break;
				case 24:
					seed = 96;
					break;
				case 25:
					seed = 235;
					break;
				case 26:
					seed = 236;
					break;
				case 27:
					seed = 23;
					break;
				case 28:
					seed = 237;
					break;
				case 29:
					seed = 109;
					break;
				case 30:
					seed = 6;
					break;
				case 31:
					seed = 93;
					break;
				case 32:
					seed = 37;
					break;
				case 33:
					seed = 121;
					break;
				case 34:
					seed = 169;
					break;
				case 35:
					seed = 122;
					break;
				case 36:
					seed = 18;
					break;
				case 37:
					seed = 20;
					break;
				case 38:
					seed = 59;
					break;
				case 39:
					seed = 68;
					break;
				case 40:
					seed = 158;
					break;
				case 41:
					seed = 198;
					break;
				case 42:
					seed = 170;
					break;
				case 43:
					seed = 113;
					break;
				case 44:
					seed = 40;
					break;
				case 45:
					seed = 65;
					break;
				case 46:
					seed = 119;
					break;
				case 47:
					seed = 187;
					break;
				case 48:
					seed = 89;
					break;
				case 49:
					seed = 227;
					break;
				case 50:
					seed = 238;
					break;
				case 51:
					seed = 19;
					break;
				case 52:
					seed = 213;
					break;
				case 53:
					seed = 50;
					break;
				case 54:
					seed = 141;
					break;
				case 55:
					seed = 182;
					break;
				case 56:
					seed = 212;
					break;
				case 57:
					seed = 69;
					break;
				case 58:
					seed = 100;
					break;
				case 59:
					seed = 191;
					break;
				case 60:
					seed = 7;
					break;
				case 61:
					seed = 147;
					break;
				case 62:
					seed = 188;
					break;
				case 63:
					seed = 1;
					break;
				case 64:
					seed = 160;
					break;
				case 65:
					seed = 143;
					break;
				case 66:
					seed = 142;
					break;
				case 67:
					seed = 246;
					break;
				case 68:
					seed = 29;
					break;
				case 69:
					seed = 127;
					break;
				case 70:
					seed = 39;
					break;
				case 71:
					seed = 162;
					break;
				case 72:
					seed = 131;
					break;
				case 73:
					seed = 128;
					break;
				case 74:
					seed = 116;
					break;
				case 75:
					seed = 154;
					break;
				case 76:
					seed = 137;
					break;
				case 77:
					seed = 178;
					break;
				case 78:
					seed = 218;
					break;
				case 79:
					seed = 243;
					break;
				case 80:
					seed = 159;
					break;
				case 81:
					seed = 173;
					break;
				case 82:
					seed = 58;
					break;
				case 83:
					seed = 250;
					break;
				case 84:
					seed = 197;
					break;
				case 85:
					seed = 72;
					break;
				case 86:
					seed = 46;
					break;
				case 87:
					seed = 32;
					break;
				case 88:
					seed = 76;
					break;
				case 89:
					seed = 125;
					break;
				case 90:
					seed = 71;
					break;
				case 91:
					seed = 30;
					break;
				case 92:
					seed = 91;
					break;
				case 93:
					seed = 102;
					break;
				case 94:
					seed = 42;
					break;
				case 95:
					seed = 232;
					break;
				case 96:
					seed = 181;
					break;
				case 97:
					seed = 123;
					break;
				case 98:
					seed = 186;
					break;
				case 99:
					seed = 192;
					break;
				case 100:
					seed = 166;
					break;
				case 101:
					seed = 241;
					break;
				case 102:
					seed = 45;
					break;
				case 103:
					seed = 111;
					break;
				case 104:
					seed = 177;
					break;
				case 105:
					seed = 234;
					break;
				case 106:
					seed = 49;
					break;
				case 107:
					seed = 194;
					break;
				case 108:
					seed = 77;
					break;
				case 109:
					seed = 210;
					break;
				case 110:
					seed = 219;
					break;
				case 111:
					seed = 14;
					break;
				case 112:
					seed = 157;
					break;
				case 113:
					seed = 15;
					break;
				case 114:
					seed = 233;
					break;
				case 115:
					seed = 164;
					break;
				case 116:
					seed = 175;
					break;
				case 117:
					seed = 104;
					break;
				case 118:
					seed = 52;
					break;
				case 119:
					seed = 110;
					break;
				case 120:
					seed = 155;
					break;
				case 121:
					seed = 242;
					break;
				case 122:
					seed = 90;
					break;
				case 123:
					seed = 150;
					break;
				case 124:
					seed = 153;
					break;
				case 125:
					seed = 0;
					break;
				case 126:
					seed = 199;
					break;
				case 127:
					seed = 254;
					break;
				case 128:
					seed = 179;
					break;
				case 129:
					seed = 83;
					break;
				case 130:
					seed = 195;
					break;
				case 131:
					seed = 28;
					break;
				case 132:
					seed = 228;
					break;
				case 133:
					seed = 24;
					break;
				case 134:
					seed = 206;
					break;
				case 135:
					seed = 44;
					break;
				case 136:
					seed = 225;
					break;
				case 137:
					seed = 217;
					break;
				case 138:
					seed = 239;
					break;
				case 139:
					seed = 163;
					break;
				case 140:
					seed = 193;
					break;
				case 141:
					seed = 67;
					break;
				case 142:
					seed = 112;
					break;
				case 143:
					seed = 70;
					break;
				case 144:
					seed = 35;
					break;
				case 145:
					seed = 87;
					break;
				case 146:
					seed = 240;
					break;
				case 147:
					seed = 220;
					break;
				case 148:
					seed = 47;
					break;
				case 149:
					seed = 13;
					break;
				case 150:
					seed = 55;
					break;
				case 151:
					seed = 167;
					break;
				case 152:
					seed = 61;
					break;
				case 153:
					seed = 221;
					break;
				case 154:
					seed = 136;
					break;
				case 155:
					seed = 139;
					break;
				case 156:
					seed = 108;
					break;
				case 157:
					seed = 252;
					break;
				case 158:
					seed = 231;
					break;
				case 159:
					seed = 31;
					break;
				case 160:
					seed = 168;
					break;
				case 161:
					seed = 4;
					break;
				case 162:
					seed = 245;
					break;
				case 163:
					seed = 135;
					break;
				case 164:
					seed = 189;
					break;
				case 165:
					seed = 10;
					break;
				case 166:
					seed = 12;
					break;
				case 167:
					seed = 11;
					break;
				case 168:
					seed = 156;
					break;
				case 169:
					seed = 85;
					break;
				case 170:
					seed = 51;
					break;
				case 171:
					seed = 106;
					break;
				case 172:
					seed = 185;
					break;
				case 173:
					seed = 208;
					break;
				case 174:
					seed = 149;
					break;
				case 175:
					seed = 25;
					break;
				case 176:
					seed = 114;
					break;
				case 177:
					seed = 214;
					break;
				case 178:
					seed = 94;
					break;
				case 179:
					seed = 38;
					break;
				case 180:
					seed = 2;
					break;
				case 181:
					seed = 63;
					break;
				case 182:
					seed = 26;
					break;
				case 183:
					seed = 66;
					break;
				case 184:
					seed = 88;
					break;
				case 185:
					seed = 34;
					break;
				case 186:
					seed = 148;
					break;
				case 187:
					seed = 249;
					break;
				case 188:
					seed = 118;
					break;
				case 189:
					seed = 248;
					break;
				case 190:
					seed = 80;
					break;
				case 191:
					seed = 202;
					break;
				case 192:
					seed = 101;
					break;
				case 193:
					seed = 57;
					break;
				case 194:
					seed = 140;
					break;
				case 195:
					seed = 251;
					break;
				case 196:
					seed = 224;
					break;
				case 197:
					seed = 207;
					break;
				case 198:
					seed = 62;
					break;
				case 199:
					seed = 99;
					break;
				case 200:
					seed = 84;
					break;
				case 201:
					seed = 78;
					break;
				case 202:
					seed = 176;
					break;
				case 203:
					seed = 144;
					break;
				case 204:
					seed = 124;
					break;
				case 205:
					seed = 145;
					break;
				case 206:
					seed = 95;
					break;
				case 207:
					seed = 53;
					break;
				case 208:
					seed = 81;
					break;
				case 209:
					seed = 203;
					break;
				case 210:
					seed = 230;
					break;
				case 211:
					seed = 215;
					break;
				case 212:
					seed = 247;
					break;
				case 213:
					seed = 205;
					break;
				case 214:
					seed = 174;
					break;
				case 215:
					seed = 201;
					break;
				case 216:
					seed = 117;
					break;
				case 217:
					seed = 222;
					break;
				case 218:
					seed = 255;
					break;
				case 219:
					seed = 27;
					break;
				case 220:
					seed = 43;
					break;
				case 221:
					seed = 21;
					break;
				case 222:
					seed = 97;
					break;
				case 223:
					seed = 115;
					break;
				case 224:
					seed = 22;
					break;
				case 225:
					seed = 41;
					break;
				case 226:
					seed = 107;
					break;
				case 227:
					seed = 172;
					break;
				case 228:
					seed = 223;
					break;
				case 229:
					seed = 165;
					break;
				case 230:
					seed = 209;
					break;
				case 231:
					seed = 184;
					break;
				case 232:
					seed = 17;
					break;
				case 233:
					seed = 133;
					break;
				case 234:
					seed = 8;
					break;
				case 235:
					seed = 16;
					break;
				case 236:
					seed = 54;
					break;
				case 237:
					seed = 103;
					break;
				case 238:
					seed = 3;
					break;
				case 239:
					seed = 204;
					break;
				case 240:
					seed = 5;
					break;
				case 241:
					seed = 229;
					break;
				case 242:
					seed = 120;
					break;
				case 243:
					seed = 151;
					break;
				case 244:
					seed = 73;
					break;
				case 245:
					seed = 9;
					break;
				case 246:
					seed = 211;
					break;
				case 247:
					seed = 33;
					break;
				case 248:
					seed = 146;
					break;
				case 249:
					seed = 86;
					break;
				case 250:
					seed = 82;
					break;
				case 251:
					seed = 105;
					break;
				case 252:
					seed = 200;
					break;
				case 253:
					seed = 244;
					break;
				case 254:
					seed = 56;
					break;
				default:
					seed = 226;
			}
			int keyHigh = seed;
			// Two 8-bit starting keys are the low and high bytes of k, each minus seed modulo 256.
			// With k = 30626 (0x77A2) and seed 126: keyLow = 162 - 126 = 36, keyHigh2 = 119 - 126
			// + 256 = 249.
			int keyLow = (k & 0xff) - (keyHigh);
			if (keyLow < 0) {
				keyLow += 256;
			}

			int keyHigh2 = ((k & 0xffff) >>> 8) - (keyHigh);
			if (keyHigh2 < 0) {
				keyHigh2 += 256;
			}

			// Even positions use keyLow and odd ones keyHigh2; after each character its key is
			// rotated right by 3 within 8 bits and XORed with the decoded character, so each
			// character depends on every earlier one of the same parity.
			for (int n2 = 0; n2 < chars.length; n2++) {
				if (n2 % 2 == 0) {
					chars[n2] ^= (char) keyLow;
					keyLow = (((keyLow >>> 3) | (keyLow << 5)) ^ chars[n2]) & 0xff;
				} else {
					chars[n2] ^= (char) keyHigh2;
					keyHigh2 = (((keyHigh2 >>> 3) | (keyHigh2 << 5)) ^ chars[n2]) & 0xff;
				}
			}
			// Because of the cache, k matters only on the first call for a slot; later calls with
			// another k get the first result.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}
