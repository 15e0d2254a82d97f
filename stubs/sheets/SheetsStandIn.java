/*
 * Stand-in for Google's Sheets service, which can't be had here: a small server of the values calls
 * that GSheets makes (get, append, update), on spreadsheets kept in memory by id, where an id not
 * seen before is an empty sheet. It listens on loopback only, port 18443, over TLS with the
 * self-signed certificate that setup.sh makes; the unchanged app reaches it through the settings
 * that setup.sh and the build give (GOOGLE_CLOUD_UNIVERSE_DOMAIN, hosts file, service-account file).
 */
package sheets;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SheetsStandIn {
    public static final int PORT = 18443;
    private static final char[] PASS = "standin".toCharArray();
    private static final Map<String, List<List<String>>> sheets = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server once per JVM; the key store is the one setup.sh made. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/sheets/gen/keystore.p12")) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v4/spreadsheets/", SheetsStandIn::handle);
        server.start();
    }

    /** The rows of a spreadsheet, each a list of cells; an empty sheet for a new id. */
    public static List<List<String>> sheet(String id) {
        return sheets.computeIfAbsent(id, k -> new ArrayList<>());
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        Object answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Path: /v4/spreadsheets/{id}/values/{range}, the append's range ending in ":append"
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (auth == null || !auth.startsWith("Bearer ")) {
                status = 401;
                answer = error(status, "Request is missing required authentication credential.");
            } else if (path.length != 6 || !"values".equals(path[4])) {
                status = 404;
                answer = error(status, "Requested entity was not found.");
            } else {
                List<List<String>> rows = sheet(path[3]);
                String range = URLDecoder.decode(path[5], StandardCharsets.UTF_8).replace(":append", "");
                synchronized (rows) {
                    switch (exchange.getRequestMethod()) {
                        case "GET":  answer = get(rows, range); break;
                        case "POST": answer = append(rows, values(exchange)); break;
                        default:     answer = update(rows, range, values(exchange));
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = error(status, "Invalid request: " + e);
        }
        try {
            byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            System.out.println("SheetsStandIn: " + e);
        }
        exchange.close();
    }

    /** Rows and columns of the range, without trailing empty rows and cells; no values when none. */
    private static Map<String, Object> get(List<List<String>> rows, String range) {
        String[] ends = range.split(":");
        int[] first = cell(ends[0]);
        int[] last = cell(ends.length > 1 ? ends[1] : ends[0]);
        int lastRow = Math.min(last[1] < 0 ? rows.size() - 1 : last[1], rows.size() - 1);
        List<List<String>> values = new ArrayList<>();
        for (int r = Math.max(first[1], 0); r <= lastRow; r++) {
            List<String> row = rows.get(r);
            List<String> cells = new ArrayList<>(row.subList(Math.min(first[0], row.size()),
                    Math.min(last[0] + 1, row.size())));
            while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) cells.remove(cells.size() - 1);
            values.add(cells);
        }
        while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) values.remove(values.size() - 1);
        Map<String, Object> answer = new java.util.LinkedHashMap<>();
        answer.put("range", "Sheet1!" + range);
        answer.put("majorDimension", "ROWS");
        if (!values.isEmpty()) answer.put("values", values);
        return answer;
    }

    /** Writes the rows after the last row that holds data; empty rows write nothing. */
    private static Map<String, Object> append(List<List<String>> rows, List<List<String>> values) {
        int next = rows.size();
        while (next > 0 && String.join("", rows.get(next - 1)).isEmpty()) next--;
        int width = 0;
        for (List<String> row : values) width = Math.max(width, String.join("", row).isEmpty() ? 0 : row.size());
        String updated = "A" + (next + 1);
        if (width > 0) {
            for (int i = 0; i < values.size(); i++) {
                while (rows.size() <= next + i) rows.add(new ArrayList<>());
                rows.set(next + i, new ArrayList<>(values.get(i)));
            }
            updated += ":" + column(width - 1) + (next + values.size());
        }
        return Map.of("updates", Map.of("updatedRange", "Sheet1!" + updated));
    }

    /** Writes the values into the cells from the range's first cell on. */
    private static Map<String, Object> update(List<List<String>> rows, String range, List<List<String>> values) {
        int[] first = cell(range.split(":")[0]);
        for (int i = 0; i < values.size(); i++) {
            while (rows.size() <= first[1] + i) rows.add(new ArrayList<>());
            List<String> row = rows.get(first[1] + i);
            List<String> cells = values.get(i);
            for (int j = 0; j < cells.size(); j++) {
                while (row.size() <= first[0] + j) row.add("");
                row.set(first[0] + j, cells.get(j));
            }
        }
        return Map.of("updatedRange", "Sheet1!" + range);
    }

    /** The request's {"values": [[..]]}, gzip-compressed or not; null cells become empty. */
    private static List<List<String>> values(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        List<List<String>> values = new ArrayList<>();
        JsonElement body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (JsonElement row : body.getAsJsonObject().getAsJsonArray("values")) {
            List<String> cells = new ArrayList<>();
            for (JsonElement c : row.getAsJsonArray()) cells.add(c.isJsonNull() ? "" : c.getAsString());
            values.add(cells);
        }
        return values;
    }

    /** A1 reference to {column, row}, both from 0; a missing row is -1 ("ZZ" is a whole column). */
    private static int[] cell(String ref) {
        int col = 0, i = 0;
        for (; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        int row = i < ref.length() ? Integer.parseInt(ref.substring(i)) - 1 : -1;
        return new int[]{col - 1, row};
    }

    private static String column(int index) {
        return (index >= 26 ? column(index / 26 - 1) : "") + (char) ('A' + index % 26);
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }
}
