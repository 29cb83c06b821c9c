/*
 * Checks that AsyncChecker gets its JSON result type from the subclass's type argument: a loopback
 * HttpServer serves a two-item list that comes back as List.of("a", "b"), while port 1, where the
 * test expects nothing to listen, makes get() return the supplied fallback. A raw subclass is
 * expected to fail at construction.
 */
package eu.garvibex.verifier.remote;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AsyncCheckerTest {
    private static final class Names extends AsyncChecker<List<String>> {
        private Names(String url) {
            // The result type comes from List<String> in this declaration, not from the
            // constructor call.
            super(url, () -> List.of("fallback"));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Untyped extends AsyncChecker {
        private Untyped() {
            // No type argument reaches AsyncChecker here, so the constructor is expected to throw
            // UnsupportedOperationException.
            super("http://127.0.0.1:1/", () -> null);
        }
    }

    @Test
    void fetchesTypedJsonOrFallsBack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/names.json", exchange -> {
            byte[] body = "[\"a\", \"b\"]".getBytes(StandardCharsets.UTF_8);
            // The exact length is sent because the body is fully known.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(List.of("a", "b"), new Names("http://127.0.0.1:" + server.getAddress().getPort() + "/names.json").get());
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("fallback"), new Names("http://127.0.0.1:1/names.json").get());
    }

    @Test
    void subclassWithoutTypeArgumentThrows() {
        assertThrows(UnsupportedOperationException.class, Untyped::new);
    }
}
