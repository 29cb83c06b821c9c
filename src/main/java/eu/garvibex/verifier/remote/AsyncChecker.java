/*
 * Starts a background download of JSON from a URL as soon as a subclass is constructed. The JSON
 * is parsed into the type the subclass binds for T, and any failure is replaced by a supplied
 * fallback value. get blocks until that result is ready and then caches it.
 */
package eu.garvibex.verifier.remote;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public abstract class AsyncChecker<T> {
    private static final Gson gson = new Gson();
    private final CompletableFuture<T> future;
    private T value = null;

    @SuppressWarnings("unchecked")
    protected AsyncChecker(String url, Supplier<T> fallback) {
        Type[] typeParams = TypeResolver.resolveTypeArguments(getClass(), AsyncChecker.class);
        // Null means no parameterized AsyncChecker was found anywhere in the class hierarchy, as
        // happens when a subclass extends the raw type.
        if (typeParams == null || typeParams.length == 0)
            throw new UnsupportedOperationException("Can't create async checker without found type");

        // supplyAsync without an executor runs in the common fork-join pool. exceptionally swaps
        // any thrown exception for the fallback's result.
        this.future = CompletableFuture.supplyAsync(() -> (T) fetch(url, typeParams[0]))
                .exceptionally(err -> fallback.get());
    }

    private static Object fetch(String url, Type type) {
        try (InputStreamReader reader = new InputStreamReader(new URL(url).openConnection().getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught failure, so the future completes exceptionally and the
        // fallback is used instead.
        throw new RuntimeException("Failed to get remote");
    }

    public final T get() {
        if (value != null) {
            return value;
        }
        // A null result is not cached, so later calls join again. That join returns at once
        // because the future has already completed.
        return value = future.join();
    }
}
