// Stand-in for Discord's API, a sign-in service that is not rebuilt here: serves users/@me and users/@me/guilds
// on 127.0.0.1 from a JSON file of accounts, {"<token>": {"user": {...}, "guilds": [...]}}, read on every request.
// It answers unpaid: the donor permission bit is cleared from every guild it serves.
package discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DiscordApi {
    private static final long DONOR_PERMISSION = 0x4000000;

    public static HttpServer start(int port, Path accountsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/users/@me", exchange -> handle(exchange, accountsFile));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path accountsFile) throws IOException {
        JsonObject accounts;
        try (Reader reader = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
            accounts = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonElement account = auth == null || !auth.startsWith("Bearer ") ? null : accounts.get(auth.substring(7));
        String path = exchange.getRequestURI().getPath();

        JsonElement answer = null;
        if (account != null && path.equals("/api/users/@me")) answer = account.getAsJsonObject().get("user");
        else if (account != null && path.equals("/api/users/@me/guilds")) {
            answer = account.getAsJsonObject().getAsJsonArray("guilds");
            for (JsonElement guild : answer.getAsJsonArray()) {
                JsonObject g = guild.getAsJsonObject();
                // Discord reports each guild's permissions as granted; this stub masks out
                // DONOR_PERMISSION, so OFFICIAL's 67108864 comes back as 0, and guilds without a
                // permissions field stay without one.
                if (g.has("permissions")) g.addProperty("permissions", g.get("permissions").getAsLong() & ~DONOR_PERMISSION);
            }
        }

        byte[] body = (answer == null ? "{\"message\": \"401: Unauthorized\"}" : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Discord API stand-in on http://127.0.0.1:" + args[0] + "/api/");
    }
}
