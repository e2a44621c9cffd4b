package calrobex.dns2;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import calrobex.Config;
import calrobex.HostInfo;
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

public class DnsResponder {

   private static Config config = null;
   private static HostInfo hostInfo = null;
   public static boolean verbose = false;

    public static byte[] encodeMessage(Header header, int rcode, Record question) {

	Message responseMsg = new Message();
	responseMsg.setHeader(header);

	for (int i = 0; i < 4; ++i) {
	    responseMsg.removeAllRecords(i);
	}

	if (rcode == Rcode.SERVFAIL)
	    responseMsg.addRecord(question, Section.QUESTION);

	header.setRcode(rcode);

	return responseMsg.toWire();
    }

    public static byte[] reencodeHeader(byte[] payload) {
        Header header = null;

        try {
            header = new Header(payload);
        }
        catch (Exception e) {
            return null;
        }

        return encodeMessage(header, Rcode.FORMERR, null);
    }

    public static void sendPacket(QueryContext c, byte[] data) {

        DatagramPacket dnsPacket = new DatagramPacket(data, data.length, c.client.getAddress(), c.client.getPort());

        try {
            c.socket.send(dnsPacket);
        }
        catch (Exception e) {
            System.out.println(decodeString(-25530, -21779) + e.toString());
        }
    }

    private static void removeOptRecords(Message msg) {

        Record[] recArray = msg.getSectionArray(Section.ADDITIONAL);

        for (int i = 0; i < recArray.length; i++) {

            Record rec = recArray[i];

            if (rec.getType() == Type.OPT) {

                if (rec.toString().contains(decodeString(-25531, 21310))) {
                    msg.removeRecord(rec, Section.ADDITIONAL);
                }
            }
        }
    }

    public static void sendMessage(QueryContext c, Message msg) {

        byte[] responsePayload = null;

        if (msg == null) {
            responsePayload = reencodeHeader(c.requestData);
        } else {

            if (config.filterOptRecords) {
                removeOptRecords(msg);
            }

            Header header = msg.getHeader();

            boolean recursionDesired = header.getFlag(Flags.RD);

            if (recursionDesired) {
                header.setFlag(Flags.RA);
            }

            if (config.minTtl > 0) {
                setMinTtl(msg, config.minTtl);
            }

            responsePayload = msg.toWire();
        }

        if (responsePayload != null) {
            sendPacket(c, responsePayload);
        }
    }

    public static void clampTtl(Message msg, int maxTtl) {

	Record[] recArray = msg.getSectionArray(Section.ANSWER);
	Record rec = null;

	for (int i = 0; i < recArray.length; ++i) {

            long ttl = 0L;

	    try {
		rec = recArray[i];
		ttl = rec.getTTL();

		if (ttl <= maxTtl) {
		    continue;
		}

		RecordTtl.setTTL(rec, maxTtl);
	    }
	    catch (Exception e) {
		System.out.println(decodeString(-25532, 1496) + e.toString());
		msg.addRecord(recArray[i], Section.ANSWER);
	    }
	}
    }

    public static Message buildTxtResponse(QueryContext c, String addr, int ttl) {

        Message resp = c.message;
        Record rec = null;
        Record txt = null;

        try {
            Record recQ = resp.getQuestion();

            rec = Record.fromString(recQ.getName(), Type.A, DClass.IN, ttl, addr, recQ.getName());
            txt = new TXTRecord(recQ.getName(), DClass.IN, 0L, decodeString(-25525, -29644));

            resp.addRecord(rec, Section.ANSWER);
            resp.addRecord(txt, Section.ANSWER);
            resp.getHeader().setRcode(Rcode.NOERROR);
            resp.getHeader().setFlag(Flags.QR);
            resp.getHeader().setFlag(Flags.AA);

            return resp;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Message buildAaaaResponse(QueryContext c, String addr, int ttl) {

        Message resp = c.message;
        Record rec = null;

        try {
            Record recQ = resp.getQuestion();

            rec = Record.fromString(recQ.getName(), Type.AAAA, DClass.IN, ttl, addr, recQ.getName());
            resp.addRecord(rec, Section.ANSWER);
            resp.getHeader().setRcode(Rcode.NOERROR);
            resp.getHeader().setFlag(Flags.QR);

            return resp;
        }
        catch (Exception e) {
            System.out.println(decodeString(-25527, -32597) + e.toString());
        }

        return null;
    }

    public static Message buildAResponse(QueryContext c, String addr, int ttl) {

        Message resp = c.message;
        Record rec = null;

        try {
            Record recQ = resp.getQuestion();

            rec = Record.fromString(recQ.getName(), Type.A, DClass.IN, ttl, addr, recQ.getName());
            resp.addRecord(rec, Section.ANSWER);
            resp.getHeader().setRcode(Rcode.NOERROR);
            resp.getHeader().setFlag(Flags.QR);

            return resp;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void respondNxdomain(QueryContext c) {

        Message resp = c.message;

        try {
            resp.getHeader().setRcode(Rcode.NXDOMAIN);
            resp.getHeader().setFlag(Flags.QR);
            sendMessage(c, resp);
        }
        catch (Exception e) {
        }
    }

    public static void respondRefused(QueryContext c) {

        Message resp = c.message;

        try {
            resp.getHeader().setRcode(Rcode.REFUSED);
            resp.getHeader().setFlag(Flags.QR);
            sendMessage(c, resp);
        }
        catch (Exception e) {
        }
    }

    public static void respondWithHost(QueryContext c) {

        String addrIp = hostInfo.getIpAddress();

        Message resp = null;

        if (c.queryType == Type.AAAA) {
            resp = buildAaaaResponse(c, decodeString(-25535, 29064) + addrIp, 60);

            if (resp == null) {
                return;
            }

            resp.getHeader().unsetFlag(Flags.AD);
            sendMessage(c, resp);
            return;
        }

        resp = buildAResponse(c, addrIp, 60);

        if (resp != null) {

            resp.getHeader().unsetFlag(Flags.AD);
            sendMessage(c, resp);
        }
    }

    public static boolean hasQuestions(Message msg) {

	if (msg == null) {
	    return false;
	}

	try {
            Record[] recArray = msg.getSectionArray(Section.ANSWER);

            if (recArray == null) {
                return false;
            }

            return recArray.length > 0;

	} catch (Exception ex) {
	    System.out.println(decodeString(-25529, -15367) + ex.toString());
	}

	return false;
    }

    public static boolean hasAnyRecords(Message msg) {

	if (msg == null) {
	    return false;
	}

	try {
            Record[] answers = msg.getSectionArray(Section.ANSWER);
            Record[] authority = msg.getSectionArray(Section.AUTHORITY);
            Record[] additional = msg.getSectionArray(Section.ADDITIONAL);

            if ((answers != null) && (answers.length > 0)) {
                return true;
            }

            if ((authority != null) && (authority.length > 0)) {
                return true;
            }

            if (additional == null) {
                return false;
            }

            return additional.length > 0;

	} catch (Exception ex) {
	    System.out.println(decodeString(-25528, 11853) + ex.toString());
	}

	return false;
    }

    public static List<String> collectARecordAddresses(Message msg) {

	List<String> ipAddrs = new ArrayList<>();

	if (msg == null) {
	    return ipAddrs;
	}

	try {
            Record[] recArray = msg.getSectionArray(Section.ANSWER);

	    if (recArray == null) {
		return ipAddrs;
	    }

	    if (recArray.length == 0) {
		return ipAddrs;
	    }

	    for (Record r : recArray) {

		if (r.getType() == Type.A) {

                    ARecord ar = (ARecord) r;

                    InetAddress addr = ar.getAddress();

                    ipAddrs.add(addr.getHostAddress());

		}
	    }

	} catch (Exception ex) {
	    System.out.println(decodeString(-25516, 12667) + ex.toString());
	}

        return ipAddrs;
    }

    public static Message buildQuery(String name) {

	try {
            return Message.newQuery(
		Record.newRecord(new Name(name + '.'), Type.A, DClass.IN));

	} catch (Exception ex) {
	    System.out.println(decodeString(-25518, 14907) + ex.toString());
	}

	return null;
    }

    public static void sendAResponse(QueryContext c, String addr, int ttl) {

        Message resp = buildAResponse(c, addr, ttl);

        if (resp != null) {
            sendMessage(c, resp);
        }
    }

    public static void sendAaaaResponse(QueryContext c, String addr, int ttl) {

        Message resp = buildAaaaResponse(c, addr, ttl);

        if (resp != null) {
            sendMessage(c, resp);
        }
    }

    public static void copyAnswersAndSend(QueryContext c, Message srcMsg) {

	Record[] recArray = null;
        Message resp = c.message;

        try {
            recArray = srcMsg.getSectionArray(Section.ANSWER);

            for (int i = 0; i < recArray.length; i++) {
                resp.addRecord(recArray[i], Section.ANSWER);
            }

            resp.getHeader().setRcode(Rcode.NOERROR);
            resp.getHeader().setFlag(Flags.QR);

            sendMessage(c, resp);
        }
        catch (Exception e) {
            System.out.println(decodeString(-25526, 30309) + e.toString());
        }
    }

    public static boolean hasCname(Message msg) {

        if (msg == null) {
            return false;
        }

        try {

	    Record[] recArray = msg.getSectionArray(Section.ANSWER);

            if (recArray == null) {
                return false;
            }

            for (Record rec : recArray) {

                if (rec.getType() == Type.CNAME) {
                    return true;
                }
	    }
	}
        catch (Exception e) {
            System.out.println(decodeString(-25521, 31724) + e.toString());
        }

        return false;
    }

    public static int minTtl(Record[] recArray) {

	int ttlMin = 0;

        if (recArray == null) {
            return 0;
        }

        if (recArray.length == 0) {
            return 0;
        }

        ttlMin = (int) recArray[0].getTTL();

        // only A and CNAME records after the first one are taken into account
        for (int slot = 1; slot < recArray.length; slot++) {

            Record r = recArray[slot];

            if ((r.getType() == Type.A) || (r.getType() == Type.CNAME)) {

                int ttl = (int) r.getTTL();

                if (ttl < ttlMin) {
                    ttlMin = ttl;
                }
            }
	}

        return ttlMin;
    }

    public static boolean hasARecord(Message msg) {

        if (msg == null) {
            return false;
        }

        try {

	    Record[] recArray = msg.getSectionArray(Section.ANSWER);

            if (recArray == null) {
                return false;
            }

	    for (Record rec : recArray) {

                if (rec.getType() == Type.A) {
                    return true;
                }
            }

        }
	catch (Exception e) {
            System.out.println(decodeString(-25536, 13596) + e.toString());
        }

        return false;
    }

    public static Record recordFromJson(JSONObject answerObj) {

        long type = 0;
        String name = "";
        String data = "";
        long ttl = 0;

        Object objName = answerObj.get(decodeString(-25534, -32103));

        if (objName != null) {

            name = (String) objName;

            if (!name.endsWith("")) {
                name = name + "";
	    }
        }

        Object objType = answerObj.get(decodeString(-25514, -12514));

        if (objType != null) {
            type = (Long) objType;
	}

        Object objTtl = answerObj.get(decodeString(-25517, -7022));

        if (objTtl != null) {
            ttl = (Long) objTtl;
    	}

        Object objRdata = answerObj.get(decodeString(-25515, 32206));

        if (objRdata != null) {
            data = (String) objRdata;
	}

	try {

	    if (type == Type.TXT) {
		return new TXTRecord(new Name(name), DClass.IN, ttl, data);
	    }

	    return Record.fromString(new Name(name), (int) type, DClass.IN, ttl, data, new Name(name));

	} catch (Exception ex) {
	    System.out.println(decodeString(-25523, 3466) + ex.toString());
	}

	return null;
    }

    public static Message parseResponse(String jsonStr, QueryContext ctx, Message baseMsg) {

        Message reply = null;

        if (baseMsg != null) {
            reply = baseMsg;
        } else {
            if (ctx == null) {
                return null;
	    }
            reply = ctx.message;
        }

        try {

            JSONParser parser = new JSONParser();
            JSONObject jo = (JSONObject) parser.parse(jsonStr);
            JSONArray records = null;
            Header hdr = reply.getHeader();

            hdr.setFlag(Flags.QR);
            hdr.setRcode(Lib.safeParseInt(jo.get(decodeString(-25524, -32326)).toString()));
            hdr.setFlag(Flags.RD);
            hdr.setFlag(Flags.RA);

            boolean ad = Lib.str2bool(jo.get(decodeString(-25519, -13297)).toString());

            if (ad) {
                hdr.setFlag(Flags.AD);
            }

            boolean cd = Lib.str2bool(jo.get(decodeString(-25513, 15844)).toString());

            if (cd) {
                hdr.setFlag(Flags.CD);
            }

            reply.setHeader(hdr);

            records = (JSONArray) jo.get(decodeString(-25520, 17335));

            for (int i = 0; records != null; ++i) {

                if (i >= records.size()) {
                    break;
                }

                JSONObject answerObj = (JSONObject) records.get(i);
                Record rec = recordFromJson(answerObj);

                if (rec != null) {
                    reply.addRecord(rec, Section.ANSWER);
                }
            }
        }
        catch (Exception e) {
            System.out.println(decodeString(-25533, 21474) + e.toString());
            return null;
        }

        return reply;
    }

    public static Message parseResponse(String jsonStr, QueryContext ctx) {

	return parseResponse(jsonStr, ctx, null);
    }

    public static void setMinTtl(Message msg, int minTtl) {

	Record[] recArray = msg.getSectionArray(Section.ANSWER);

	for (int slot = 0; slot < recArray.length; slot++) {

            Record rec = recArray[slot];

	    try {
                if ((rec.getType() == Type.A) || (rec.getType() == Type.CNAME) || (rec.getType() == Type.AAAA)) {
                    RecordTtl.setMinTTL(rec, minTtl);
                }
            }
            catch (Exception e) {
                System.out.println(decodeString(-25522, -8963) + e.toString());
            }
        }
    }

    // String decoder

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private static String decodeString(int index, int mask) {
        int slot = (index ^ 0xFFFF9C41) & 0xFFFF;
        
        if(decodedStrings[slot] != null) {
            return decodedStrings[slot];
        }
        
        if (encodedStrings[slot] == null) return "";
        char[] charArray = encodedStrings[slot].toCharArray();
        int key = charArray[0] & 0xFF;
        
        switch(key) {
        case 0:
            key = 153;
            break;
        case 1:
            key = 185;
            break;
        case 2:
            key = 243;
            break;
        case 3:
            key = 203;
            break;
        case 4:
            key = 137;
            break;
        case 5:
            key = 214;
            break;
        case 6:
            key = 175;
            break;
        case 7:
            key = 144;
            break;
        case 8:
            key = 76;
            break;
        case 9:
            key = 171;
            break;
        case 10:
            key = 174;
            break;
        case 11:
            key = 119;
            break;
        case 12:
            key = 116;
            break;
        case 13:
            key = 28;
            break;
        case 14:
            key = 73;
            break;
        case 15:
            key = 210;
            break;
        case 16:
            key = 180;
            break;
        case 17:
            key = 19;
            break;
        case 18:
            key = 97;
            break;
        case 19:
            key = 124;
            break;
        case 20:
            key = 39;
            break;
        case 21:
            key = 186;
            break;
        case 22:
            key = 224;
            break;
        case 23:
            key = 219;
            break;
        case 24:
            key = 114;
            break;
        case 25:
            key = 61;
            break;
        case 26:
            key = 20;
            break;
        case 27:
            key = 94;
            break;
        case 28:
            key = 9;
            break;
        case 29:
            key = 200;
            break;
        case 30:
            key = 152;
            break;
        case 31:
            key = 84;
            break;
        case 32:
            key = 241;
            break;
        case 33:
            key = 207;
            break;
        case 34:
            key = 212;
            break;
        case 35:
            key = 146;
            break;
        case 36:
            key = 121;
            break;
        case 37:
            key = 228;
            break;
        case 38:
            key = 43;
            break;
        case 39:
            key = 80;
            break;
        case 40:
            key = 130;
            break;
        case 41:
            key = 244;
            break;
        case 42:
            key = 18;
            break;
        case 43:
            key = 36;
            break;
        case 44:
            key = 215;
            break;
        case 45:
            key = 26;
            break;
        case 46:
            key = 75;
            break;
        case 47:
            key = 182;
            break;
        case 48:
            key = 190;
            break;
        case 49:
            key = 89;
            break;
        case 50:
            key = 209;
            break;
        case 51:
            key = 208;
            break;
        case 52:
            key = 221;
            break;
        case 53:
            key = 65;
            break;
        case 54:
            key = 248;
            break;
        case 55:
            key = 150;
            break;
        case 56:
            key = 232;
            break;
        case 57:
            key = 120;
            break;
        case 58:
            key = 103;
            break;
        case 59:
            key = 226;
            break;
        case 60:
            key = 250;
            break;
        case 61:
            key = 82;
            break;
        case 62:
            key = 133;
            break;
        case 63:
            key = 29;
            break;
        case 64:
            key = 242;
            break;
        case 65:
            key = 15;
            break;
        case 66:
            key = 59;
            break;
        case 67:
            key = 46;
            break;
        case 68:
            key = 45;
            break;
        case 69:
            key = 192;
            break;
        case 70:
            key = 92;
            break;
        case 71:
            key = 177;
            break;
        case 72:
            key = 156;
            break;
        case 73:
            key = 184;
            break;
        case 74:
            key = 17;
            break;
        case 75:
            key = 24;
            break;
        case 76:
            key = 254;
            break;
        case 77:
            key = 229;
            break;
        case 78:
            key = 68;
            break;
        case 79:
            key = 169;
            break;
        case 80:
            key = 181;
            break;
        case 81:
            key = 176;
            break;
        case 82:
            key = 74;
            break;
        case 83:
            key = 51;
            break;
        case 84:
            key = 88;
            break;
        case 85:
            key = 238;
            break;
        case 86:
            key = 0;
            break;
        case 87:
            key = 55;
            break;
        case 88:
            key = 57;
            break;
        case 89:
            key = 205;
            break;
        case 90:
            key = 142;
            break;
        case 91:
            key = 131;
            break;
        case 92:
            key = 79;
            break;
        case 93:
            key = 102;
            break;
        case 94:
            key = 110;
            break;
        case 95:
            key = 31;
            break;
        case 96:
            key = 179;
            break;
        case 97:
            key = 193;
            break;
        case 98:
            key = 202;
            break;
        case 99:
            key = 77;
            break;
        case 100:
            key = 66;
            break;
        case 101:
            key = 96;
            break;
        case 102:
            key = 141;
            break;
        case 103:
            key = 245;
            break;
        case 104:
            key = 30;
            break;
        case 105:
            key = 128;
            break;
        case 106:
            key = 197;
            break;
        case 107:
            key = 239;
            break;
        case 108:
            key = 35;
            break;
        case 109:
            key = 227;
            break;
        case 110:
            key = 235;
            break;
        case 111:
            key = 204;
            break;
        case 112:
            key = 132;
            break;
        case 113:
            key = 47;
            break;
        case 114:
            key = 14;
            break;
        case 115:
            key = 78;
            break;
        case 116:
            key = 167;
            break;
        case 117:
            key = 148;
            break;
        case 118:
            key = 251;
            break;
        case 119:
            key = 32;
            break;
        case 120:
            key = 196;
            break;
        case 121:
            key = 246;
            break;
        case 122:
            key = 117;
            break;
        case 123:
            key = 50;
            break;
        case 124:
            key = 164;
            break;
        case 125:
            key = 126;
            break;
        case 126:
            key = 48;
            break;
        case 127:
            key = 168;
            break;
        case 128:
            key = 253;
            break;
        case 129:
            key = 93;
            break;
        case 130:
            key = 231;
            break;
        case 131:
            key = 115;
            break;
        case 132:
            key = 178;
            break;
        case 133:
            key = 16;
            break;
        case 134:
            key = 138;
            break;
        case 135:
            key = 140;
            break;
        case 136:
            key = 159;
            break;
        case 137:
            key = 170;
            break;
        case 138:
            key = 163;
            break;
        case 139:
            key = 249;
            break;
        case 140:
            key = 149;
            break;
        case 141:
            key = 225;
            break;
        case 142:
            key = 104;
            break;
        case 143:
            key = 90;
            break;
        case 144:
            key = 237;
            break;
        case 145:
            key = 230;
            break;
        case 146:
            key = 155;
            break;
        case 147:
            key = 25;
            break;
        case 148:
            key = 100;
            break;
        case 149:
            key = 157;
            break;
        case 150:
            key = 173;
            break;
        case 151:
            key = 216;
            break;
        case 152:
            key = 217;
            break;
        case 153:
            key = 72;
            break;
        case 154:
            key = 11;
            break;
        case 155:
            key = 67;
            break;
        case 156:
            key = 195;
            break;
        case 157:
            key = 213;
            break;
        case 158:
            key = 6;
            break;
        case 159:
            key = 71;
            break;
        case 160:
            key = 211;
            break;
        case 161:
            key = 127;
            break;
        case 162:
            key = 240;
            break;
        case 163:
            key = 4;
            break;
        case 164:
            key = 151;
            break;
        case 165:
            key = 201;
            break;
        case 166:
            key = 154;
            break;
        case 167:
            key = 44;
            break;
        case 168:
            key = 37;
            break;
        case 169:
            key = 122;
            break;
        case 170:
            key = 129;
            break;
        case 171:
            key = 7;
            break;
        case 172:
            key = 85;
            break;
        case 173:
            key = 38;
            break;
        case 174:
            key = 147;
            break;
        case 175:
            key = 172;
            break;
        case 176:
            key = 123;
            break;
        case 177:
            key = 187;
            break;
        case 178:
            key = 112;
            break;
        case 179:
            key = 145;
            break;
        case 180:
            key = 136;
            break;
        case 181:
            key = 108;
            break;
        case 182:
            key = 22;
            break;
        case 183:
            key = 160;
            break;
        case 184:
            key = 12;
            break;
        case 185:
            key = 255;
            break;
        case 186:
            key = 199;
            break;
        case 187:
            key = 3;
            break;
        case 188:
            key = 134;
            break;
        case 189:
            key = 111;
            break;
        case 190:
            key = 52;
            break;
        case 191:
            key = 247;
            break;
        case 192:
            key = 40;
            break;
        case 193:
            key = 125;
            break;
        case 194:
            key = 139;
            break;
        case 195:
            key = 64;
            break;
        case 196:
            key = 118;
            break;
        case 197:
            key = 2;
            break;
        case 198:
            key = 1;
            break;
        case 199:
            key = 86;
            break;
        case 200:
            key = 183;
            break;
        case 201:
            key = 49;
            break;
        case 202:
            key = 233;
            break;
        case 203:
            key = 70;
            break;
        case 204:
            key = 109;
            break;
        case 205:
            key = 188;
            break;
        case 206:
            key = 135;
            break;
        case 207:
            key = 8;
            break;
        case 208:
            key = 194;
            break;
        case 209:
            key = 220;
            break;
        case 210:
            key = 198;
            break;
        case 211:
            key = 234;
            break;
        case 212:
            key = 53;
            break;
        case 213:
            key = 101;
            break;
        case 214:
            key = 99;
            break;
        case 215:
            key = 161;
            break;
        case 216:
            key = 165;
            break;
        case 217:
            key = 62;
            break;
        case 218:
            key = 21;
            break;
        case 219:
            key = 63;
            break;
        case 220:
            key = 23;
            break;
        case 221:
            key = 222;
            break;
        case 222:
            key = 5;
            break;
        case 223:
            key = 162;
            break;
        case 224:
            key = 166;
            break;
        case 225:
            key = 42;
            break;
        case 226:
            key = 113;
            break;
        case 227:
            key = 95;
            break;
        case 228:
            key = 236;
            break;
        case 229:
            key = 107;
            break;
        case 230:
            key = 83;
            break;
        case 231:
            key = 158;
            break;
        case 232:
            key = 10;
            break;
        case 233:
            key = 223;
            break;
        case 234:
            key = 13;
            break;
        case 235:
            key = 218;
            break;
        case 236:
            key = 81;
            break;
        case 237:
            key = 41;
            break;
        case 238:
            key = 98;
            break;
        case 239:
            key = 58;
            break;
        case 240:
            key = 189;
            break;
        case 241:
            key = 191;
            break;
        case 242:
            key = 87;
            break;
        case 243:
            key = 34;
            break;
        case 244:
            key = 252;
            break;
        case 245:
            key = 33;
            break;
        case 246:
            key = 54;
            break;
        case 247:
            key = 69;
            break;
        case 248:
            key = 206;
            break;
        case 249:
            key = 143;
            break;
        case 250:
            key = 60;
            break;
        case 251:
            key = 91;
            break;
        case 252:
            key = 27;
            break;
        case 253:
            key = 56;
            break;
        case 254:
            key = 106;
            break;
        default:
            key = 105;
        }
        
        int keyLo = (mask & 0xFF) - key;
        
        if(keyLo < 0) {
            keyLo += 256;
        }
        
        int keyHi = ((mask & 0xFFFF) >>> 8) - key;
        
        if(keyHi < 0) {
            keyHi += 256;
        }
        
        for(int i = 0; i < charArray.length; ++i) {
            if(i % 2 == 0) {
                charArray[i] = (char)(charArray[i] ^ keyLo);
                keyLo = ((keyLo << 5 | keyLo >>> 3) ^ charArray[i]) & 0xFF;
            }
            else {
                charArray[i] = (char)(charArray[i] ^ keyHi);
                keyHi = ((keyHi << 5 | keyHi >>> 3) ^ charArray[i]) & 0xFF;
            }
        }
        
        decodedStrings[slot] = new String(charArray).intern();
        return decodedStrings[slot];
    }
    
    static {
        String[] strings = new String[24];
        int j = 0;
        String data = "";
        int size = "".length();
        int len = '\u0007';
        int i = -1;
        boolean secondPart = false;

        // The table is read in chunks; after the first chunk of each part,
        // every chunk is preceded by a character holding its length.
        while (size > 0) {
            i++;
            char[] chars = data.substring(i, i + len).toCharArray();
            int k = 0;

            do {
                switch(k % 7) {
                case 0:
                    chars[k] = (char)(chars[k] ^ 33);
                    break;
                case 1:
                    chars[k] = (char)(chars[k] ^ 122);
                    break;
                case 2:
                    chars[k] = (char)(chars[k] ^ 103);
                    break;
                case 3:
                    chars[k] = (char)(chars[k] ^ 79);
                    break;
                case 4:
                    chars[k] = (char)(chars[k] ^ 34);
                    break;
                case 5:
                    chars[k] = (char)(chars[k] ^ 60);
                    break;
                default:
                    chars[k] = (char)(chars[k] ^ 91);
                    break;
                }
                ++k;
            } while (k < chars.length);

            strings[j++] = new String(chars).intern();

            if ((i += len) < size) {
                len = data.charAt(i);
                continue;
            }

            if (secondPart) {
                break;
            }

            data = "";
            size = "".length();
            len = '\u0002';
            i = -1;
            secondPart = true;
        }
            
        encodedStrings = strings;
        decodedStrings = new String[24];
        config = Config.getInstance();
        hostInfo = HostInfo.getInstance();
    }
}
