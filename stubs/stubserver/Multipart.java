/*
 * Part of stubserver, a small working replacement of the app's REST server for local runs and tests.
 * Parses a multipart/form-data body (as OkHttp/Retrofit sends it) into named parts.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One part of a multipart body; uploaded files are kept in memory and served back by the server. */
final class Multipart {
    final String name, filename, contentType;
    final byte[] data;

    private Multipart(String name, String filename, String contentType, byte[] data) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.data = data;
    }

    /** File parts by part name; text parts (the app sends none) are added to params. */
    static Map<String, Multipart> parse(String contentType, byte[] body, Map<String, String> params) {
        Map<String, Multipart> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return parts;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "(?i)[; ]name=\"([^\"]*)\""), file = attr(head, "(?i)filename=\"([^\"]*)\"");
            if (file == null) params.put(name, new String(data, StandardCharsets.UTF_8));
            else parts.put(name, new Multipart(name, file, attr(head, "(?im)^content-type:\\s*(\\S+)"), data));
            pos = next;
        }
        return parts;
    }

    private static String attr(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
