/*
 * Stand-in for the CSV host at http://csv-host.example/csvs/, which can't be reached from here.
 * It serves GET /csvs/TOWN/TOWN-QTP1.csv and /csvs/TOWN/TOWN-QTH2.csv with the bytes of the file
 * of that path under stubs/csvs/, and 404 where there is none. Main reaches it through the JVM's
 * proxy settings, so the request carries the absolute URL and only its path is read.
 *
 * Run from the project's root: java stubs/CsvHost.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small HTTP server that answers CSV requests from the files in stubs/csvs/.
 */
public class CsvHost {
    private static final Pattern CSV = Pattern.compile("/csvs/(([^/]+)/\\2-(QTP1|QTH2)\\.csv)");
    private static final Path ROOT = Path.of("stubs", "csvs");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", CsvHost::serve);
        server.start();
        // Port 0 takes a free port; this line tells which.
        System.out.println("CSV host serving " + ROOT + " on port " + server.getAddress().getPort());
    }

    static void serve(HttpExchange exchange) throws IOException {
        Matcher m = CSV.matcher(exchange.getRequestURI().getPath());
        Path file = m.matches() ? ROOT.resolve(m.group(1)) : null;
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "text/csv");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
