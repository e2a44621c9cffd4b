package calrobex.dns;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import calrobex.HostInfo;
import calrobex.Config;
import calrobex.QueryContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.RecordTtl;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Utility helpers for forming UDP DNS replies.
 */
public class DnsResponder {

	private static Config config;
	
	private static HostInfo identity;
	
	/**
	 * Build a generic reply from an existing header (used for FORMERR where we
	 * cannot trust the incoming question section).
	 */
	public static byte[] buildReply(Header hdr, int rcode, Record extraRecord) {
		Message msg = new Message();
		msg.setHeader(hdr);
		for (int s = 0; s < 4; s++) {
			msg.removeAllRecords(s);
		}

		/* SERVFAIL replies carry the given record in the question section */
		if (rcode == Rcode.SERVFAIL) {
			msg.addRecord(extraRecord, Section.QUESTION);
		}

		hdr.setRcode(rcode);
		return msg.toWire();
	}
	
	/**
	 * Build a FORMERR reply using only the header of the original packet.
	 * Returns null when not even the header can be parsed.
	 */
	public static byte[] formErrorReply(byte[] req) {
		Header hdr;
		try {
			hdr = new Header(req);
		} catch (Exception ignored) {
			return null;
		}

		return buildReply(hdr, Rcode.FORMERR, null);
	}
	
	/**
	 * Submit a reply datagram back to the original remote host.
	 */
	public static void sendDatagram(QueryContext ctx, byte[] out) {
		DatagramPacket pkt = new DatagramPacket(out, out.length,
												ctx.client.getAddress(),
												ctx.client.getPort());
		try {
			ctx.socket.send(pkt);
		} catch (Exception e) {
			System.out.println(decodeString(-2679, 14725) + e.toString());
		}
	}
	
	private static void stripOptRecords(Message out) {
		for (Record rec : out.getSectionArray(Section.ADDITIONAL)) {
			/* drop matching OPT records from the additional section */
			if (rec.getType() == Type.OPT && rec.toString().contains(decodeString(-2675, -32242))) {
				out.removeRecord(rec, Section.ADDITIONAL);
			}
		}
	}
	
	/**
	 * Helper that sets standard per-reply flags before writing bytes to the
	 * socket. A null message is answered with FORMERR, or not at all when the
	 * request holds no header.
	 */
	public static void sendReply(QueryContext ctx, Message out) {
		if (out == null) {
			byte[] payload = formErrorReply(ctx.requestData);
			if (payload != null)
				sendDatagram(ctx, payload);
			return;
		}
		
		/* optionally strip OPT records from the additional section */
		if (config.filterOptRecords) {
			stripOptRecords(out);
		}
		
		Header hdr = out.getHeader();
		/* answer recursion-desired queries with recursion-available set */
		if (hdr.getFlag(Flags.RD)) {
			hdr.setFlag(Flags.RA);
		}
		
		/* apply the configured TTL to the answer records */
		if (config.minTtl > 0) {
			setMinTtl(out, config.minTtl);
		}
		
		byte[] payload = out.toWire();
		sendDatagram(ctx, payload);
	}
	
	/**
	 * Cap the TTL of every answer record at the given value.
	 */
	public static void capTtl(Message msg, int maxTtl) {
		for (Record rec : msg.getSectionArray(Section.ANSWER)) {
			try {
				if (rec.getTTL() > maxTtl)
					RecordTtl.setTTL(rec, maxTtl);
			} catch (Exception e) {
				System.out.println(decodeString(-2664, 31192) + e.toString());
				msg.addRecord(rec, Section.ANSWER);
			}
		}
	}
	
	/**
	 * Build an authoritative answer holding an A record for the given address
	 * plus a TXT record, but does not send it.
	 */
	public static Message buildTxtAnswer(QueryContext ctx, String ipv4, int ttl) {
		Message out = ctx.message;
		try {
			Record q = out.getQuestion();
			Record rec = Record.fromString(q.getName(), Type.A, DClass.IN, ttl, 
										ipv4, q.getName());
			TXTRecord txt = new TXTRecord(q.getName(), DClass.IN, 0, decodeString(-2677, 866));
			out.addRecord(rec, Section.ANSWER);
			out.addRecord(txt, Section.ANSWER);
			out.getHeader().setRcode(Rcode.NOERROR);
			out.getHeader().setFlag(Flags.QR);
			out.getHeader().setFlag(Flags.AA);
		} catch (Exception e) {
			return null;
		}
		return out;
	}

	/**
	 * Build an AAAA answer message but does not send it.
	 */
	public static Message buildAaaaAnswer(QueryContext ctx, String ipv6, int ttl) {
		Message out = ctx.message;
		try {
			Record q = out.getQuestion();
			Record rec = Record.fromString(q.getName(), Type.AAAA, DClass.IN, ttl, 
										ipv6, q.getName());
			out.addRecord(rec, Section.ANSWER);
			out.getHeader().setRcode(Rcode.NOERROR);
			out.getHeader().setFlag(Flags.QR);
		} catch (Exception e) {
			System.out.println(decodeString(-2686, -8931) + e.toString());
			return null;
		}
		return out;
	}

	/**
	 * Build an IPv4 answer message but does not send it.
	 */
	public static Message buildAAnswer(QueryContext ctx, String ipv4, int ttl) {
		Message out = ctx.message;
		try {
			Record q = out.getQuestion();
			Record rec = Record.fromString(q.getName(), Type.A, DClass.IN, ttl, 
										ipv4, q.getName());
			out.addRecord(rec, Section.ANSWER);
			out.getHeader().setRcode(Rcode.NOERROR);
			out.getHeader().setFlag(Flags.QR);
		} catch (Exception e) {
			return null;
		}
		return out;
	}

	/**
	 * Answer the query with NXDOMAIN.
	 */
	public static void sendNxDomain(QueryContext ctx) {
		Message out = ctx.message;
		try {
			out.getHeader().setRcode(Rcode.NXDOMAIN);
			out.getHeader().setFlag(Flags.QR);
			sendReply(ctx, out);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Answer the query with REFUSED.
	 */
	public static void sendRefused(QueryContext ctx) {
		Message out = ctx.message;
		try {
			out.getHeader().setRcode(Rcode.REFUSED);
			out.getHeader().setFlag(Flags.QR);
			sendReply(ctx, out);
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Answer with this host's own address, as an AAAA record for AAAA queries
	 * and as an A record otherwise.
	 */
	public static void sendIdentity(QueryContext ctx) {
		String address = identity.getIpAddress();
		if (ctx.queryType == Type.AAAA) {
			Message out = buildAaaaAnswer(ctx, decodeString(-2682, -19944) + address, 60);
			if (out == null) return;
			out.getHeader().unsetFlag(Flags.AD);
			sendReply(ctx, out);
		} else {
			Message out = buildAAnswer(ctx, address, 60);
			if (out == null) return;
			out.getHeader().unsetFlag(Flags.AD);
			sendReply(ctx, out);
		}
	}
	
	/**
	 * Check whether a message has at least one record in its answer section.
	 */
	public static boolean hasQuestion(Message m) {
		try {
			if (m == null)
				return false;
			
			Record[] allRecords = m.getSectionArray(Section.ANSWER);
			if (allRecords == null || allRecords.length <= 0)
				return false;
			
			return true;
		} catch (Exception e) {
			System.out.println(decodeString(-2658, 14109) + e.toString());
			return false;
		}
	}
	
	/**
	 * Check whether the message contains an answer, authority, or additional record
	 * set.
	 */
	public static boolean hasAnyRecord(Message m) {
		try {
			if (m == null)
				return false;
			
			Record[] allRecords = m.getSectionArray(Section.ANSWER);
			if (allRecords == null || allRecords.length <= 0) {
				allRecords = m.getSectionArray(Section.AUTHORITY);
				if (allRecords == null || allRecords.length <= 0) {
					allRecords = m.getSectionArray(Section.ADDITIONAL);
					if (allRecords == null || allRecords.length <= 0)
						return false;
				}
			}
			
			return true;
		} catch (Exception e) {
			System.out.println(decodeString(-2684, -481) + e.toString());
			return false;
		}
	}
	
	/**
	 * Collect the IPv4 addresses of the A records in the answer section.
	 */
	public static List<String> extractAddresses(Message m) {
		List<String> out = new ArrayList<>();
		try {
			if (m == null)
				return out;
			
			Record[] allRecords = m.getSectionArray(Section.ANSWER);
			if (allRecords != null && allRecords.length != 0) {
				for (Record rec : allRecords) {
					if (rec.getType() == Type.A)
						out.add(((ARecord)rec).getAddress().getHostAddress());
				}
			}
		} catch (Exception e) {
			System.out.println(decodeString(-2687, -17131) + e.toString());
		}
		return out;
	}
	
	/**
	 * Build an A/IN query for the given domain name.
	 */
	public static Message newQuery(String name) {
		try {
			Name n = new Name(name + '.');
			return Message.newQuery(Record.newRecord(n, Type.A, DClass.IN));
		} catch (Exception e) {
			System.out.println(decodeString(-2673, -21921) + e.toString());
			return null;
		}
	}
	
	/**
	 * Build and send an IPv4 answer.
	 */
	public static void sendAAnswer(QueryContext ctx, String ip, int ttl) {
		Message out = buildAAnswer(ctx, ip, ttl);
		if (out != null)
			sendReply(ctx, out);
	}
	
	/**
	 * Build and send an IPv6 answer.
	 */
	public static void sendAaaaAnswer(QueryContext ctx, String ip, int ttl) {
		Message out = buildAaaaAnswer(ctx, ip, ttl);
		if (out != null)
			sendReply(ctx, out);
	}

	/**
	 * Copy every answer record of the given message into the query's reply
	 * and send it.
	 */
	public static void copyAnswers(QueryContext ctx, Message incoming) {
		Message out = ctx.message;
		try {
			for (Record rec : incoming.getSectionArray(Section.ANSWER)) {
				out.addRecord(rec, Section.ANSWER);
			}
			out.getHeader().setRcode(Rcode.NOERROR);
			out.getHeader().setFlag(Flags.QR);
			sendReply(ctx, out);
		} catch (Exception e) {
			System.out.println(decodeString(-2678, 14288) + e.toString());
		}
	}

	/**
	 * Check whether the answer section contains a CNAME record.
	 */
	public static boolean hasCname(Message m) {
		try {
			if (m == null) return false;
			Record[] answers = m.getSectionArray(Section.ANSWER);
			if (answers == null) return false;
			for (Record rec : answers) {
				if (rec.getType() == Type.CNAME) return true;
			}
			return false;
		} catch (Exception e) {
			System.out.println(decodeString(-2662, -27278) + e.toString());
			return false;
		}
	}
	
	/**
	 * Return the smallest TTL among the first record and every later A or
	 * CNAME record.
	 */
	public static int minTtl(Record[] records) {
		if (records == null || records.length == 0) return 0;
		int min = (int)records[0].getTTL();
		for (int i = 1; i < records.length; i++) {
			if (records[i].getType() == Type.A || records[i].getType() == Type.CNAME) {
				int ttl = (int)records[i].getTTL();
				if (ttl < min) min = ttl;
			}
		}
		return min;
	}
	
	/**
	 * Search the answer section for an A record.
	 */
	public static boolean hasARecord(Message m) {
		try {
			if (m == null) return false;
			Record[] answers = m.getSectionArray(Section.ANSWER);
			if (answers == null) return false;
			for (Record rec : answers) {
				if (rec.getType() == Type.A) return true;
			}
			return false;
		} catch (Exception e) {
			System.out.println(decodeString(-2661, -1074) + e.toString());
			return false;
		}
	}

	/**
	 * Convert a decoded JSON object into a typed dnsjava record. TXT records
	 * are built directly; every other type is parsed with Record.fromString.
	 */
	public static Record recordFromJson(JSONObject obj) {
		String name = (String)obj.get(decodeString(-2657, 3736));
		
		if (name != null && !name.endsWith(""))
			name = name + "";
		else if (name == null)
			name = "";
		
		long type = 0;
		Object typeObj = obj.get(decodeString(-2674, 19094));
		if (typeObj != null)
			type = (long)typeObj;
		
		long ttl = 0;
		Object ttlObj = obj.get(decodeString(-2676, -24437));
		if (ttlObj != null)
			ttl = (long)ttlObj;
		
		String data = "";
		Object dataObj = obj.get(decodeString(-2685, 18638));
		if (dataObj != null)
			data = (String)dataObj;
		
		try {
			Record rec;
			
			/* TXT records are built directly from the data string */
			if (type == Type.TXT)
				rec = new TXTRecord(new Name(name), DClass.IN, ttl, data);
			else {
				rec = Record.fromString(new Name(name), (int)type, DClass.IN, ttl, 
										data, new Name(name));
			}
			
			return rec;
		} catch (Exception e) {
			System.out.println(decodeString(-2660, 29650) + e.toString());
			return null;
		}
	}
	
	/**
	 * Convert a JSON response from the backend into a fully populated dnsjava
	 * message. Returns null when there is no message to fill or the JSON
	 * cannot be applied.
	 */
	public static Message applyJsonResponse(String json, QueryContext ctx, Message m) {
		if (m == null && ctx == null)
			return null;
		Message out = (m == null) ? ctx.message : m;
		try {
			JSONParser parser = new JSONParser();
			JSONObject root = (JSONObject)parser.parse(json);
			/* take the rcode and the AD/CD flags from the JSON response */
			Header hdr = out.getHeader();
			hdr.setFlag(Flags.QR);
			hdr.setRcode(Lib.safeParseInt(root.get(decodeString(-2663, 8678)).toString()));
			hdr.setFlag(Flags.RD);
			hdr.setFlag(Flags.RA);
			
			boolean ad = Lib.str2bool(root.get(decodeString(-2681, -31626)).toString());
			if (ad)
				hdr.setFlag(Flags.AD);
			
			boolean cd = Lib.str2bool(root.get(decodeString(-2683, 24597)).toString());
			if (cd)
				hdr.setFlag(Flags.CD);
			
			out.setHeader(hdr);
			
			JSONArray answers = (JSONArray)root.get(decodeString(-2680, 5383));
			/* add every answer that converts into a record */
			for (int i = 0; answers != null && i < answers.size(); i++) {
				Record rec = recordFromJson((JSONObject)answers.get(i));
				if (rec != null)
					out.addRecord(rec, Section.ANSWER);
			}
		} catch (Exception e) {
			System.out.println(decodeString(-2659, 8435) + e.toString());
			return null;
		}
		return out;
	}
	
	/**
	 * Convenience overload that defaults to reusing the query-owned reply message.
	 */
	public static Message applyJsonResponse(String json, QueryContext ctx) {
		return applyJsonResponse(json, ctx, null);
	}

	/**
	 * Apply setMinTTL with the given value to every A, CNAME and AAAA answer
	 * record.
	 */
	public static void setMinTtl(Message out, int ttl) {
		for (Record rec : out.getSectionArray(Section.ANSWER)) {
			try {
				if (rec.getType() == Type.A || rec.getType() == Type.CNAME || 
					rec.getType() == Type.AAAA)
					RecordTtl.setMinTTL(rec, ttl);
			} catch (Exception e) {
				System.out.println(decodeString(-2688, -6053) + e.toString());
			}
		}
	}

	public static int sentinel = 0;	
	private static final String[] strings;
	private static final String[] decoded;
	static {
		String[] values = new String[24];
		int sidx = 0;
		String data = "";
		int dataLen = "".length();
		char chr = 6;
		int pos = -1;
		boolean secondBlock = false;
		/* each entry is a length char followed by its masked characters;
		 * the first entry of each block has a fixed length */
		while (dataLen > 0) {
			pos++;
			char[] charData = data.substring(pos, pos + chr).toCharArray();
			for (int gc = 0; gc < charData.length; gc++) {
				int mask;
				switch (gc % 7) {
					case 0: mask = 119; break;
					case 1: mask = 91; break;
					case 2: mask = 9; break;
					case 3: mask = 121; break;
					case 4: mask = 88; break;
					case 5: mask = 23; break;
					default: mask = 53; break;
				}
				charData[gc] = (char)(charData[gc] ^ mask);
			}
			values[sidx++] = new String(charData).intern();
			if ((pos += chr) < dataLen) {
				chr = data.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			data = "";
			dataLen = "".length();
			chr = 8;
			pos = -1;
			secondBlock = true;
		}
		strings = values;
		decoded = new String[24];
		config = Config.getInstance();
		identity = HostInfo.getInstance();
	}

	/* Decrypts one entry of the string table on first use and caches it. */
	private static String decodeString(int key1, int key2) {
		int index = ((key1 ^ 0xfffff58b) & 0xffff);
		if (decoded[index] == null) {
			if (strings[index] == null) return "";
			char[] chars = strings[index].toCharArray();
			int m;
			switch (chars[0] & 0xff) {
				case 0: m = 29; break;
				case 1: m = 198; break;
				case 2: m = 252; break;
				case 3: m = 196; break;
				case 4: m = 185; break;
				case 5: m = 165; break;
				case 6: m = 239; break;
				case 7: m = 149; break;
				case 8: m = 70; break;
				case 9: m = 184; break;
				case 10: m = 168; break;
				case 11: m = 42; break;
				case 12: m = 109; break;
				case 13: m = 119; break;
				case 14: m = 151; break;
				case 15: m = 67; break;
				case 16: m = 167; break;
				case 17: m = 21; break;
				case 18: m = 224; break;
				case 19: m = 178; break;
				case 20: m = 98; break;
				case 21: m = 35; break;
				case 22: m = 117; break;
				case 23: m = 116; break;
				case 24: m = 174; break;
				case 25: m = 11; break;
				case 26: m = 99; break;
				case 27: m = 80; break;
				case 28: m = 218; break;
				case 29: m = 48; break;
				case 30: m = 61; break;
				case 31: m = 213; break;
				case 32: m = 190; break;
				case 33: m = 64; break;
				case 34: m = 211; break;
				case 35: m = 110; break;
				case 36: m = 136; break;
				case 37: m = 106; break;
				case 38: m = 103; break;
				case 39: m = 43; break;
				case 40: m = 114; break;
				case 41: m = 182; break;
				case 42: m = 253; break;
				case 43: m = 245; break;
				case 44: m = 248; break;
				case 45: m = 44; break;
				case 46: m = 90; break;
				case 47: m = 181; break;
				case 48: m = 8; break;
				case 49: m = 128; break;
				case 50: m = 59; break;
				case 51: m = 162; break;
				case 52: m = 85; break;
				case 53: m = 46; break;
				case 54: m = 255; break;
				case 55: m = 13; break;
				case 56: m = 226; break;
				case 57: m = 65; break;
				case 58: m = 36; break;
				case 59: m = 88; break;
				case 60: m = 179; break;
				case 61: m = 60; break;
				case 62: m = 14; break;
				case 63: m = 169; break;
				case 64: m = 20; break;
				case 65: m = 58; break;
				case 66: m = 180; break;
				case 67: m = 234; break;
				case 68: m = 225; break;
				case 69: m = 122; break;
				case 70: m = 75; break;
				case 71: m = 134; break;
				case 72: m = 63; break;
				case 73: m = 214; break;
				case 74: m = 76; break;
				case 75: m = 81; break;
				case 76: m = 115; break;
				case 77: m = 163; break;
				case 78: m = 41; break;
				case 79: m = 32; break;
				case 80: m = 18; break;
				case 81: m = 157; break;
				case 82: m = 79; break;
				case 83: m = 1; break;
				case 84: m = 232; break;
				case 85: m = 30; break;
				case 86: m = 222; break;
				case 87: m = 129; break;
				case 88: m = 233; break;
				case 89: m = 237; break;
				case 90: m = 250; break;
				case 91: m = 210; break;
				case 92: m = 72; break;
				case 93: m = 24; break;
				case 94: m = 145; break;
				case 95: m = 189; break;
				case 96: m = 69; break;
				case 97: m = 56; break;
				case 98: m = 26; break;
				case 99: m = 172; break;
				case 100: m = 161; break;
				case 101: m = 78; break;
				case 102: m = 159; break;
				case 103: m = 53; break;
				case 104: m = 241; break;
				case 105: m = 97; break;
				case 106: m = 89; break;
				case 107: m = 96; break;
				case 108: m = 240; break;
				case 109: m = 154; break;
				case 110: m = 175; break;
				case 111: m = 195; break;
				case 112: m = 216; break;
				case 113: m = 5; break;
				case 114: m = 221; break;
				case 115: m = 202; break;
				case 116: m = 194; break;
				case 117: m = 101; break;
				case 118: m = 27; break;
				case 119: m = 173; break;
				case 120: m = 74; break;
				case 121: m = 235; break;
				case 122: m = 219; break;
				case 123: m = 230; break;
				case 124: m = 124; break;
				case 125: m = 156; break;
				case 126: m = 140; break;
				case 127: m = 7; break;
				case 128: m = 40; break;
				case 129: m = 2; break;
				case 130: m = 223; break;
				case 131: m = 93; break;
				case 132: m = 87; break;
				case 133: m = 238; break;
				case 134: m = 137; break;
				case 135: m = 203; break;
				case 136: m = 22; break;
				case 137: m = 17; break;
				case 138: m = 130; break;
				case 139: m = 220; break;
				case 140: m = 158; break;
				case 141: m = 52; break;
				case 142: m = 113; break;
				case 143: m = 55; break;
				case 144: m = 108; break;
				case 145: m = 146; break;
				case 146: m = 23; break;
				case 147: m = 138; break;
				case 148: m = 208; break;
				case 149: m = 187; break;
				case 150: m = 217; break;
				case 151: m = 147; break;
				case 152: m = 186; break;
				case 153: m = 247; break;
				case 154: m = 83; break;
				case 155: m = 33; break;
				case 156: m = 92; break;
				case 157: m = 77; break;
				case 158: m = 200; break;
				case 159: m = 177; break;
				case 160: m = 49; break;
				case 161: m = 82; break;
				case 162: m = 242; break;
				case 163: m = 50; break;
				case 164: m = 19; break;
				case 165: m = 155; break;
				case 166: m = 120; break;
				case 167: m = 176; break;
				case 168: m = 57; break;
				case 169: m = 244; break;
				case 170: m = 62; break;
				case 171: m = 91; break;
				case 172: m = 188; break;
				case 173: m = 183; break;
				case 174: m = 171; break;
				case 175: m = 104; break;
				case 176: m = 0; break;
				case 177: m = 73; break;
				case 178: m = 150; break;
				case 179: m = 132; break;
				case 180: m = 206; break;
				case 181: m = 243; break;
				case 182: m = 144; break;
				case 183: m = 251; break;
				case 184: m = 102; break;
				case 185: m = 38; break;
				case 186: m = 192; break;
				case 187: m = 199; break;
				case 188: m = 126; break;
				case 189: m = 47; break;
				case 190: m = 193; break;
				case 191: m = 170; break;
				case 192: m = 143; break;
				case 193: m = 227; break;
				case 194: m = 127; break;
				case 195: m = 204; break;
				case 196: m = 121; break;
				case 197: m = 228; break;
				case 198: m = 142; break;
				case 199: m = 28; break;
				case 200: m = 95; break;
				case 201: m = 160; break;
				case 202: m = 153; break;
				case 203: m = 236; break;
				case 204: m = 10; break;
				case 205: m = 229; break;
				case 206: m = 212; break;
				case 207: m = 107; break;
				case 208: m = 15; break;
				case 209: m = 100; break;
				case 210: m = 54; break;
				case 211: m = 9; break;
				case 212: m = 164; break;
				case 213: m = 4; break;
				case 214: m = 209; break;
				case 215: m = 131; break;
				case 216: m = 207; break;
				case 217: m = 123; break;
				case 218: m = 254; break;
				case 219: m = 139; break;
				case 220: m = 133; break;
				case 221: m = 215; break;
				case 222: m = 39; break;
				case 223: m = 205; break;
				case 224: m = 34; break;
				case 225: m = 84; break;
				case 226: m = 68; break;
				case 227: m = 3; break;
				case 228: m = 152; break;
				case 229: m = 141; break;
				case 230: m = 201; break;
				case 231: m = 197; break;
				case 232: m = 94; break;
				case 233: m = 16; break;
				case 234: m = 71; break;
				case 235: m = 86; break;
				case 236: m = 112; break;
				case 237: m = 191; break;
				case 238: m = 51; break;
				case 239: m = 45; break;
				case 240: m = 37; break;
				case 241: m = 111; break;
				case 242: m = 125; break;
				case 243: m = 166; break;
				case 244: m = 118; break;
				case 245: m = 31; break;
				case 246: m = 105; break;
				case 247: m = 66; break;
				case 248: m = 25; break;
				case 249: m = 246; break;
				case 250: m = 249; break;
				case 251: m = 12; break;
				case 252: m = 148; break;
				case 253: m = 231; break;
				case 254: m = 6; break;
				default: m = 135; break;
			}
			int k1 = 0, k2 = 0;
			
			k1 = key2 & 0xff;
			k1 -= m;
			k1 = k1 < 0 ? 256 + k1 : k1;
			
			k2 = (key2 & 0xffff) >>> 8;
			k2 -= m;
			k2 = k2 < 0 ? 256 + k2 : k2;
			
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] ^= k1;
					k1 = ((((k1 << 5) | (k1 >>> 3)) ^ chars[i]) & 0xff);
				} else {
					chars[i] ^= k2;
					k2 = ((((k2 << 5) | (k2 >>> 3)) ^ chars[i]) & 0xff);
				}
			}
			
			decoded[index] = new String(chars).intern();
			
		}
		return decoded[index];
	}
}
