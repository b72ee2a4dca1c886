// Stand-in for the IoT security (sign-in) service that IotSecFilter asks; not the real service.
// Run from the project's root: java stubs/IotSecServer.java
// It listens at the address of iot.sec.userInfoUrl in src/main/resources/application.properties and
// answers that path and iot.sec.listPrivEntity's for the users of stubs/iot-sec-users.properties.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Function;

public class IotSecServer {

    public static void main(String[] args) throws IOException {
        Properties settings = load("src/main/resources/application.properties");
        Properties users = load("stubs/iot-sec-users.properties");
        URI userInfoUrl = URI.create(settings.getProperty("iot.sec.userInfoUrl"));
        URI listPrivEntityUrl = URI.create(settings.getProperty("iot.sec.listPrivEntity"));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", userInfoUrl.getPort()), 0);
        server.createContext(userInfoUrl.getPath(), exchange -> answer(exchange, users, user -> String.format(
                "{\"userId\":\"%s\",\"username\":\"%s\",\"organizeId\":\"%s\",\"organizeName\":\"%s\",\"admin\":\"%s\"}",
                user[0], user[1], user[2], user[3], user[4])));
        server.createContext(listPrivEntityUrl.getPath(), exchange -> answer(exchange, users, user -> {
            StringJoiner entities = new StringJoiner(",", "[", "]");
            for (String entity : user[5].trim().split("\\s+")) {
                String[] typeAndId = entity.split(":");
                entities.add(String.format("{\"busiObjType\":\"%s\",\"busiObjId\":\"%s\"}", typeAndId[0], typeAndId[1]));
            }
            return entities.toString();
        }));
        server.start();
        System.out.println("IoT security stand-in listening on " + server.getAddress());
    }

    private static void answer(HttpExchange exchange, Properties users, Function<String[], String> data) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        String user = token == null ? null : users.getProperty(token);
        String body = user == null
                ? "{\"code\":\"401\",\"message\":\"invalid accessToken: " + token + "\"}"
                : "{\"code\":\"200\",\"data\":" + data.apply(user.split(",", 6)) + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
