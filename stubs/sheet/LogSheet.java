// Stand-in for the log sheet's web script, which appends each posted log as a row to a sheet: a
// local HTTP server that appends each posted JSON log as one CSV row to FILE (a header row first)
// and answers {"result":"success","row":N}, N being the new row's number (the header is row 1).
// Start: java stubs/sheet/LogSheet.java PORT FILE
package sheet;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogSheet {
    static final String[] COLUMNS = {"eventName", "title", "body", "routeId", "studentId", "deviceModel",
            "osVersion", "language", "timestamp", "source", "messageSentTime", "serverTime", "messageId"};
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static int rows;

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        rows = Files.exists(file) ? Files.readAllLines(file).size() : 0;
        if (rows == 0) {
            append(file, List.of(COLUMNS));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> log = new HashMap<>();
            for (Matcher m = FIELD.matcher(json); m.find(); ) {
                log.put(m.group(1), unescape(m.group(2)));
            }
            List<String> row = new ArrayList<>();
            for (String column : COLUMNS) {
                row.add(log.getOrDefault(column, ""));
            }
            append(file, row);
            byte[] answer = ("{\"result\":\"success\",\"row\":" + rows + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Log sheet at http://127.0.0.1:" + args[0] + "/exec, rows in " + file);
    }

    static void append(Path file, List<String> values) throws IOException {
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            quoted.add('"' + value.replace("\"", "\"\"") + '"');
        }
        Files.writeString(file, String.join(",", quoted) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        rows++;
    }

    /** Undoes the escapes of a JSON string. */
    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
