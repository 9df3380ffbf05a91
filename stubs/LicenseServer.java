/*
 * Stand-in for the browser's licence server, for runs on this machine only. It answers POST
 * /api/browser/activate and /api/browser/check in the JSON shape that LicenseClient reads, and
 * always refuses: ok false, status "invalid", and a message naming the key it was given.
 * Start it with: java stubs/LicenseServer.java PORT
 * and point the client at it with -Dglx.licenseServer=http://127.0.0.1:PORT/api/browser/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServer {
    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/browser/activate", LicenseServer::refuse);
        server.createContext("/api/browser/check", LicenseServer::refuse);
        server.start();
        System.out.println("Licence server stand-in on port " + port);
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String reply;
        if (!exchange.getRequestMethod().equals("POST")) {
            code = 405;
            reply = "{\"ok\":false,\"message\":\"Use POST.\"}";
        } else {
            Matcher m = KEY.matcher(body);
            String key = m.find() ? m.group(1) : "";
            code = 403;
            reply = "{\"ok\":false,\"status\":\"invalid\",\"message\":\"The key " + key.replaceAll("[\"\\\\]", "")
                    + " is not valid.\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
