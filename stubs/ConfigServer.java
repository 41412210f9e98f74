/*
 * Stand-in for the app's config API (TgActivity's API_URL), which can't be had here.
 * It answers a POST on /api/data_v2 with the config file <app>.json from the folder given on the
 * command line, for the "app" named in the request's JSON body, and 404 when there is none.
 *
 *   java stubs/ConfigServer.java PORT CONFIG_FOLDER
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {
    private static final Pattern APP = Pattern.compile("\"app\"\\s*:\\s*\"([\\w.-]+)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/data_v2", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher app = APP.matcher(body);
            Path config = app.find() ? folder.resolve(app.group(1) + ".json") : null;
            int status = !"POST".equals(exchange.getRequestMethod()) ? 405
                    : config != null && Files.isRegularFile(config) ? 200 : 404;
            byte[] answer = status == 200 ? Files.readAllBytes(config) : new byte[0];
            System.out.println(exchange.getRequestMethod() + " " + body + " -> " + status);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Config server on http://127.0.0.1:" + port + "/api/data_v2, configs in " + folder);
    }
}
