package eu.garvibex.verifier;

import com.github.manolo8.garvibex.Main;
import com.sun.net.httpserver.HttpServer;
import discord.DiscordApi;
import io.jsonwebtoken.Jwts;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class AuthAPIImplTest {
    /**
     * AuthAPIImpl stores its keys, such as DBOT_FIRST_RUN and DBOT_AUTH_TOKEN, in this same
     * package node, so reset clears them and no test sees another's state.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(AuthAPIImpl.class);
    /**
     * Both paths are relative to the working directory: the token file is deleted before each
     * test, and accounts.json is rewritten by startApi and by blacklistedServerMustBeLeftFirst.
     */
    private static final Path token = Paths.get("token"), accounts = Paths.get("accounts.json");
    /**
     * Guild fragments for account(). OFFICIAL's permissions of 67108864 arrive as 0 because
     * DiscordApi masks that bit, and the test still expects it listed with class 'official'.
     */
    private static final String OFFICIAL = "{\"id\": \"523159099870019584\", \"name\": \"Official\", \"permissions\": 67108864}",
            OWNED = "{\"id\": \"42\", \"name\": \"Owned\", \"owner\": true}",
            BLACKLISTED = "{\"id\": \"553246449178247188\", \"name\": \"Reseller\"}";

    private HttpServer api;
    /**
     * Holds the latest setupAuth thread, which assertSetupReturns joins.
     */
    private Thread setup;

    @BeforeEach
    void reset() throws Exception {
        prefs.clear();
        Files.deleteIfExists(token);
    }

    @AfterEach
    void stopApi() {
        // api stays null in tests that never call startApi.
        if (api != null) api.stop(0);
    }

    @Test
    void discordWarningShowsUntilDismissed() throws Exception {
        assumeFalse(Inet4Address.getLocalHost().getHostAddress().startsWith("192.168"));
        AuthAPIImpl auth = new AuthAPIImpl();
        // setupAuth is expected to keep waiting until this dialog is dismissed.
        JDialog dialog = startSetup(auth, "Join the official discord!");
        // The buttons are Swing components, so they are clicked on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            button(dialog, "Don't show this message again").setSelected(true);
            button(dialog, "Ignore").doClick();
        });
        assertSetupReturns();
        // The key carries Main.VERSION, so with the stub Main it is DBOT_IGNORE_1.0-stub, and a
        // new version would show the warning again.
        assertTrue(prefs.getBoolean("DBOT_IGNORE_" + Main.VERSION, false));

        // The same preferences now hold the ignore flag, so the second setupAuth is expected to
        // return without any dialog.
        startSetup(auth);
        assertSetupReturns();
    }

    @Test
    void tokenSignedByAnotherKeyFallsToFirstRunAllowance() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A key pair made here never matches the embedded public key, so the token must fail to
        // verify even though it claims donor.
        Files.writeString(token, Jwts.builder().claim("snowflake", "1").claim("username", "forged")
                .claim("discriminator", "0001").claim("donor", true)
                .signWith(generator.generateKeyPair().getPrivate()).compact());
        startSetup(new AuthAPIImpl());
        assertSetupReturns();
        // Falling back stores a positive DBOT_FIRST_RUN.
        assertTrue(prefs.getLong("DBOT_FIRST_RUN", 0) > 0);
    }

    @Test
    void pluginJarSignatures() throws Exception {
        AuthAPIImpl auth = new AuthAPIImpl();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(Paths.get("plugin.jar")))) {
            out.putNextEntry(new JarEntry("plugin.txt"));
            out.write("plugin".getBytes(StandardCharsets.UTF_8));
        }
        // No entry outside META-INF/ is signed, so the result is null rather than false.
        assertNull(checkJar(auth, "plugin.jar"));

        // keytool refuses an alias that already exists in the keystore, so a keystore left by an
        // earlier run is deleted first.
        Files.deleteIfExists(Paths.get("keys.p12"));
        jdkTool("keytool", "-genkeypair", "-keystore", "keys.p12", "-storepass", "changeit", "-alias", "plugin",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "1");
        jdkTool("jarsigner", "-keystore", "keys.p12", "-storepass", "changeit", "-signedjar", "signed.jar",
                "plugin.jar", "plugin");
        // Signed, but by a key other than the trusted one, so false.
        assertEquals(false, checkJar(auth, "signed.jar"));

        try (JarFile in = new JarFile("signed.jar");
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(Paths.get("changed.jar")))) {
            // Copies the signature files unchanged but gives plugin.txt new content, so its digest
            // no longer matches and reading the entry fails verification.
            for (JarEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(entry.getName().equals("plugin.txt") ? "changed".getBytes(StandardCharsets.UTF_8)
                        : in.getInputStream(entry).readAllBytes());
            }
        }
        assertEquals(false, checkJar(auth, "changed.jar"));
    }

    @Test
    void unsignedBotRefusesPluginFacingCalls() {
        AuthAPIImpl auth = new AuthAPIImpl();
        // Each of the four calls is expected to throw a SecurityException starting with "Unsigned
        // bot" instead of answering.
        for (Executable call : List.<Executable>of(auth::isAuthenticated, auth::isDonor, auth::requireDonor, auth::getAuthId))
            assertTrue(assertThrows(SecurityException.class, call).getMessage().startsWith("Unsigned bot"));
    }

    @Test
    void signInThroughLocalCallback() throws Exception {
        // alice has both guilds and bob only the owned one; a token is just the account's key in
        // accounts.json.
        startApi("{\"alice\": " + account("alice", OFFICIAL + ", " + OWNED) + ", \"bob\": " + account("bob", OWNED) + "}");
        String url = printedAuthUrl();
        JDialog dialog = visibleDialog("Discord auth");
        assertTrue(url.contains("redirect_uri=http://127.0.0.1:55230/&"));
        // The state is everything after "state=", so it must be the URL's last parameter:
        // "...&state=xyz" gives "xyz".
        String base = "http://127.0.0.1:55230/", state = url.substring(url.indexOf("state=") + 6);

        // The root page's script rewrites '/#' to '/?', so a token returned in the URL fragment
        // reaches the server as a query.
        assertTrue(body(base).contains("replace('/#', '/?')"));
        // A wrong state is refused and the dialog stays open.
        assertTrue(body(base + "?access_token=alice&state=wrong").contains("Invalid authentication, try restarting"));
        assertTrue(dialog.isVisible());

        HttpURLConnection callback = open(base + "?access_token=alice&state=" + state);
        // open() doesn't follow redirects, so the 302 and its Location header can be read.
        assertEquals(302, callback.getResponseCode());
        assertEquals("?a=showServers", callback.getHeaderField("Location"));
        callback.disconnect();
        assertEquals("alice", prefs.get("DBOT_AUTH_TOKEN", null));
        assertSetupReturns();

        // The servers page is expected to keep answering after sign-in, until the server closes.
        String page = body(base + "?a=showServers");
        assertTrue(page.contains("<li class='official'>"));
        assertTrue(page.contains("Owned<span class='owner'/>"));
        assertStopped(base);
    }

    @Test
    void blacklistedServerMustBeLeftFirst() throws Exception {
        startApi("{\"carol\": " + account("carol", BLACKLISTED + ", " + OWNED) + "}");
        // The callback base is read from the URL's redirect_uri parameter instead of hard-coding
        // the port.
        String url = printedAuthUrl(), base = url.replaceAll(".*redirect_uri=([^&]*).*", "$1");
        JDialog dialog = visibleDialog("Discord auth");
        // getResponseCode sends the request; its result is not needed.
        open(base + "?access_token=carol&state=" + url.substring(url.indexOf("state=") + 6)).getResponseCode();

        assertTrue(body(base + "?a=showServers").contains("<strong>leave blacklisted servers</strong>"));
        assertTrue(dialog.isVisible());

        // DiscordApi reads accounts.json on every request, so dropping the blacklisted guild takes
        // effect at once.
        Files.writeString(accounts, "{\"carol\": " + account("carol", OWNED) + "}");
        assertTrue(body(base + "?a=showServers").contains("Owned<span class='owner'/>"));
        assertSetupReturns();
        assertStopped(base);
    }

    @Test
    void storedTokenSignsInAtOnce() throws Exception {
        startApi("{\"alice\": " + account("alice", OWNED) + "}");
        prefs.put("DBOT_AUTH_TOKEN", "alice");
        startSetup(new AuthAPIImpl());
        assertSetupReturns();
        // Passes as soon as a connection is refused, so it would also pass if the callback server
        // never opened.
        assertStopped("http://127.0.0.1:55230/");
    }

    /**
     * Every account shares user id 7 and discriminator 0001; only the name and guilds vary.
     */
    private static String account(String name, String guilds) {
        return "{\"user\": {\"id\": \"7\", \"username\": \"" + name + "\", \"discriminator\": \"0001\"}, \"guilds\": [" + guilds + "]}";
    }

    /** The Discord stand-in on these accounts, the first-run hour long past and a token file that doesn't verify. */
    private void startApi(String json) throws IOException {
        Files.writeString(accounts, json);
        // Port 0 lets the system pick a free port, read back for the property.
        api = DiscordApi.start(0, accounts);
        System.setProperty("verifier.discord.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/");
        prefs.putLong("DBOT_FIRST_RUN", 0);
        Files.writeString(token, "not a token");
    }

    private String printedAuthUrl() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            startSetup(new AuthAPIImpl(), "Discord auth");
        } finally {
            // Restored in finally, so a failed dialog wait doesn't leave stdout captured for later
            // tests.
            System.setOut(out);
        }
        // \S+ ends the match at the first whitespace, leaving the rest of the printed line out.
        Matcher url = Pattern.compile("https://discordapp\\.com/api/oauth2/authorize\\S+").matcher(printed.toString());
        assertTrue(url.find());
        return url.group();
    }

    private JDialog startSetup(AuthAPIImpl auth, String title) throws InterruptedException {
        startSetup(auth);
        return visibleDialog(title);
    }

    private void startSetup(AuthAPIImpl auth) {
        setup = new Thread(auth::setupAuth);
        setup.setDaemon(true);
        setup.start();
    }

    private static JDialog visibleDialog(String title) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds; the sleep runs after each
        // full scan of the windows.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle()))
                    return (JDialog) window;
        // fail throws, and its generic return type lets it stand as the return value.
        return fail("No dialog " + title);
    }

    private void assertSetupReturns() throws InterruptedException {
        // Waits at most ten seconds, then fails if the thread is still alive.
        setup.join(10_000);
        assertFalse(setup.isAlive(), "setupAuth() still waits");
    }

    /**
     * Searches nested containers depth first and gives null when no button has the text.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String body(String url) throws IOException {
        // getInputStream throws IOException for 4xx and 5xx statuses, so this only reads
        // successful pages.
        return new String(open(url).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void assertStopped(String url) throws Exception {
        // stop(10) lets open exchanges finish for up to ten seconds before the port closes
        URL address = new URL(url);
        // Tries for twenty seconds, longer than the ten-second stop window.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // A connection that succeeds is closed at once; only ConnectException counts as
            // stopped.
            try (Socket ignored = new Socket(address.getHost(), address.getPort())) {
            } catch (ConnectException stopped) {
                return;
            }
        }
        fail("The callback server still answers");
    }

    private static Boolean checkJar(AuthAPIImpl auth, String path) throws IOException {
        try (JarFile jar = new JarFile(path)) {
            return auth.checkPluginJarSignature(jar);
        }
    }

    private static void jdkTool(String tool, String... args) throws Exception {
        // Runs the tool from the bin folder of the JDK running the tests.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", tool).toString()));
        command.addAll(List.of(args));
        // inheritIO shows the tool's output; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
