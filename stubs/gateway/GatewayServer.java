/*
 * Stand-in for the two servers the app talks to, which can't be had here: the GPS gateway
 * (.../gpsgate.aspx) and the version server (.../wkt.php). Plain JDK; the app reaches it through
 * the JVM's proxy setting (http.proxyHost/http.proxyPort), whatever host name the code uses.
 *
 *   java stubs/gateway/GatewayServer.java PORT VERSION USER:PASSWORD...
 *
 * The gateway answers OK when pw is the protocol's encoding of that user's password, and prints
 * and keeps each report it accepts; the version server answers VERSION.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayServer {

    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String version;
    private final Map<String, String> accounts;
    private HttpServer server;

    public GatewayServer(String version, Map<String, String> accounts) {
        this.version = version;
        this.accounts = accounts;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        int port = new GatewayServer(args[1], accounts).start(Integer.parseInt(args[0]));
        System.out.println("stand-in listening on 127.0.0.1:" + port);
    }

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        if (path.endsWith("/wkt.php")) {
            answer = version;
        } else if (path.endsWith("/gpsgate.aspx")) {
            answer = report(query(exchange.getRequestURI().getRawQuery()));
        } else {
            answer = "not found";
            status = 404;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String report(Map<String, String> params) {
        String password = accounts.get(params.get("username"));
        if (password == null || !encode(password).equals(params.get("pw"))) {
            return "ERROR Wrong username or password";
        }
        reports.add(params);
        String kind = params.containsKey("Text1") ? params.get("Text1")
                : params.containsKey("latitude") ? "position" : "login";
        System.out.println("report user=" + params.get("username") + " " + kind + " Analog1=" + params.get("Analog1")
                + " lat=" + params.get("latitude") + " lon=" + params.get("longitude")
                + " date=" + params.get("date") + " time=" + params.get("time"));
        return "OK";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** The protocol's password encoding: reversed, digits 0<->9, a<->Z, A<->z; other characters dropped. */
    static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') out.append((char) ('9' - c + '0'));
            else if (c >= 'a' && c <= 'z') out.append((char) ('z' - c + 'A'));
            else if (c >= 'A' && c <= 'Z') out.append((char) ('Z' - c + 'a'));
        }
        return out.toString();
    }
}
