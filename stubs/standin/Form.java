package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in servers (not a stand-in itself): the fields of a request as the clients
 * send them, from a query string, a url-encoded form body (HttpClient's UrlEncodedFormEntity) or a
 * multipart/form-data body (httpmime's MultipartEntity). A name may come more than once (the
 * account server's authrequest sends two "id" fields); a field sent without "=" has the value "".
 */
final class Form {

    /** One field of a multipart body: text, or a file with its name and type. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, List<String>> mFields = new LinkedHashMap<String, List<String>>();
    private final Map<String, Part> mParts = new LinkedHashMap<String, Part>();

    private Form() {
    }

    /** The fields of the request's query string. */
    static Form query(HttpExchange exchange) {
        Form form = new Form();
        form.addEncoded(exchange.getRequestURI().getRawQuery());
        return form;
    }

    /** The fields of url-encoded text, such as a=1&b=2. */
    static Form encoded(String text) {
        Form form = new Form();
        form.addEncoded(text);
        return form;
    }

    /** The fields of a request body: url-encoded or multipart, as its Content-Type says. */
    static Form body(HttpExchange exchange) throws IOException {
        Form form = new Form();
        byte[] body = StandInHttp.body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            form.addMultipart(body, parameter(type, "boundary"));
        } else {
            form.addEncoded(new String(body, StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    /** The first value of a field, or null when it was not sent. */
    String get(String name) {
        List<String> values = mFields.get(name);
        return values == null ? null : values.get(0);
    }

    /** Every value of a field, in the order sent. */
    List<String> all(String name) {
        List<String> values = mFields.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** True when the field was sent with a non-empty value. */
    boolean has(String name) {
        String value = get(name);
        return value != null && value.length() > 0;
    }

    /** A multipart field, or null. */
    Part part(String name) {
        return mParts.get(name);
    }

    /** The fields as one map (first values), for keeping. */
    Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> field : mFields.entrySet()) {
            map.put(field.getKey(), field.getValue().get(0));
        }
        return map;
    }

    private void add(String name, String value) {
        List<String> values = mFields.get(name);
        if (values == null) {
            values = new ArrayList<String>(1);
            mFields.put(name, values);
        }
        values.add(value);
    }

    private void addEncoded(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            add(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        } catch (IllegalArgumentException e) {
            // not valid %-encoding: keep the text as sent
            return text;
        }
    }

    /**
     * Splits a multipart body at its boundary lines. Each part is headers, an empty line, then the
     * data up to the CRLF before the next boundary.
     */
    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break; // closing boundary
            }
            headersStart += 2; // CRLF after the boundary
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // the CRLF before the boundary
            addPart(headers, Arrays.copyOfRange(body, dataStart, dataEnd));
            start = next;
        }
    }

    private void addPart(String headers, byte[] data) {
        String disposition = null;
        String type = null;
        for (String header : headers.split("\r\n")) {
            String lower = header.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                disposition = header;
            } else if (lower.startsWith("content-type:")) {
                type = header.substring(header.indexOf(':') + 1).trim();
            }
        }
        String name = disposition == null ? null : parameter(disposition, "name");
        if (name == null) {
            return;
        }
        String fileName = parameter(disposition, "filename");
        Part part = new Part(name, fileName, type, data);
        mParts.put(name, part);
        if (fileName == null) {
            add(name, part.text());
        }
    }

    /** A parameter of a header value, such as boundary=... or name="...". */
    private static String parameter(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String value = piece.substring(name.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
