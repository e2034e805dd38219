package standin;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stand-in for the mobile network's side of an incoming SMS: encodes a text as the SMS-DELIVER PDU
 * (3GPP TS 23.040, GSM 7-bit default alphabet, no SMSC address) that the system puts into the
 * "pdus" extra of android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION, format "3gpp".
 * Only the characters that the default alphabet holds are accepted (letters, digits, space, common
 * punctuation, '@', '$', '_', line breaks), and at most 160 of them (one SMS).
 */
public final class SmsPdu {
    private SmsPdu() {
    }

    /** The PDU of one SMS from the given originating address (international when it starts with '+'). */
    public static byte[] deliver(String from, String text, long timeMillis) {
        if (text.length() > 160) {
            throw new IllegalArgumentException("longer than one SMS: " + text.length());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                       // no SMSC address
        out.write(0x04);                       // SMS-DELIVER, no more messages to send
        String digits = from.startsWith("+") ? from.substring(1) : from;
        out.write(digits.length());            // address length in digits
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(out, digits);
        out.write(0x00);                       // TP-PID
        out.write(0x00);                       // TP-DCS: GSM 7-bit default alphabet
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(timeMillis);
        int[] fields = {time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0};
        for (int field : fields) {
            out.write(((field % 10) << 4) | (field / 10));
        }
        out.write(text.length());              // TP-UDL in septets
        byte[] packed = pack(text);
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    /** Packs the text's septets into octets, least significant bits first. */
    static byte[] pack(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        int bit = 0;
        for (int i = 0; i < text.length(); i++) {
            int septet = septet(text.charAt(i));
            int index = bit / 8;
            int shift = bit % 8;
            packed[index] |= (byte) (septet << shift);
            if (shift > 1) {
                packed[index + 1] |= (byte) (septet >> (8 - shift));
            }
            bit += 7;
        }
        return packed;
    }

    private static int septet(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '%' && c <= '?') || c == ' ' || c == '!'
                || c == '"' || c == '#' || c == '\n' || c == '\r') {
            return c;
        }
        switch (c) {
            case '@':
                return 0x00;
            case '$':
                return 0x02;
            case '_':
                return 0x11;
            default:
                throw new IllegalArgumentException("not in the GSM default alphabet: " + c);
        }
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | low);
        }
    }
}
