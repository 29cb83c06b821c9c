/*
 * Decides whether the bot may run and whether the user is a donor, for a Discord-based
 * authentication scheme. setupAuth reads a local RSA-signed JWT file first, may show a warning
 * dialog, and after a one-hour grace period falls back to authenticate. authenticate refreshes a
 * stored Discord OAuth token or starts a local HttpServer whose handleRequest receives the browser
 * redirect, stores the token and calls refreshAccount. refreshAccount fills the volatile user,
 * guilds and flag fields that the public AuthAPI methods read. Every public method except
 * checkPluginJarSignature first runs the same cached class-signature check and refuses to continue
 * on an unsigned build unless the developer flag is set.
 */
package eu.garvibex.verifier;

import com.github.manolo8.garvibex.Main;
import com.github.manolo8.garvibex.gui.MainGui;
import com.github.manolo8.garvibex.gui.utils.Popups;
import com.github.manolo8.garvibex.utils.AuthAPI;
import com.github.manolo8.garvibex.utils.I18n;
import com.github.manolo8.garvibex.utils.SystemUtils;
import com.github.manolo8.garvibex.utils.Time;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.garvibex.verifier.key.PublicKeyData;
import eu.garvibex.verifier.key.SignatureChecker;
import eu.garvibex.verifier.remote.AsyncChecker;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AuthAPIImpl implements AuthAPI {
    /**
     * The Preferences key includes the version, so ticking "don't show again" only hides the
     * warning until the version changes.
     */
    private static final String ignoreKey = "DBOT_IGNORE_" + Main.VERSION.toString();
    private static final Preferences prefs = Preferences.userNodeForPackage(AuthAPIImpl.class);
    private static final Gson gson = new Gson();
    private static final String version = Main.VERSION.toString();
    private final static Blacklist blacklist = new Blacklist();

    private HttpServer server;
    private int port;
    private String oauthState, token;
    private JDialog dialog;

    private String userTag = null;

    /**
     * Tri-state cache: null means the class-signature check has not run yet; true means it
     * returned Boolean.FALSE.
     */
    private volatile Boolean authChecked;
    private volatile User user;
    private volatile List<Guild> guilds;
    private volatile boolean authenticated, blacklisted, donor, developer;

    /**
     * Arrays.equals also treats two null signer arrays as equal, so the exception only fires when
     * the two classes were signed differently.
     */
    public AuthAPIImpl() {
        if (!Arrays.equals(SignatureChecker.class.getSigners(), getClass().getSigners()))
            throw new SecurityException("Invalid signature checker!");
    }

    /**
     * Must run before the other methods, because developer is only set here; until then every
     * unsigned-build check treats the caller as a non-developer.
     */
    public void setupAuth() {
        try {
            Path path = Paths.get("token");
            boolean hasToken = Files.exists(path);
            if (hasToken) {
                // The JWT in the "token" file is verified against the embedded RSA public key; a
                // bad signature or a malformed file throws and is caught below, leaving
                // authenticated false.
                PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PublicKeyData.getKeyBytes()));
                Claims claims = Jwts.parserBuilder()
                        .setSigningKey(pk)
                        .build()
                        .parseClaimsJws(new String(Files.readAllBytes(path)))
                        .getBody();
                user = new User();
                user.id = claims.get("snowflake", String.class);
                user.username = claims.get("username", String.class);
                user.discriminator = claims.get("discriminator", String.class);
                // A missing "donor" claim fails on unboxing and is caught below, after user is
                // already set but before authenticated is set, so the grace-period path runs.
                donor = claims.get("donor", Boolean.class);
                authenticated = true;
                // Boolean.TRUE.equals turns an absent "dev" claim into false instead of throwing.
                developer = Boolean.TRUE.equals(claims.get("dev", Boolean.class));
            }

            // Without a token on a local network, skip the warning and fall through to the auth check below
            if (hasToken || !Inet4Address.getLocalHost().getHostAddress().startsWith("192.168")) {
                if (!prefs.getBoolean(ignoreKey, false)) {
                    JPanel center = new JPanel(new MigLayout("ins 0, wrap 1", ""));
                    center.add(new JLabel(I18n.getOrDefault("verifier.discord_warn.content.1",
                            "This bot is free, if you paid for it or watched ads, you were scammed!")));
                    center.add(new JLabel(I18n.getOrDefault("verifier.discord_warn.content.2",
                            "Make sure you are in the official discord server to get latest updates for free.")));
                    JCheckBox checkbox = new JCheckBox(I18n.getOrDefault("verifier.discord_warn.checkbox.dont_show",
                            "Don't show this message again"));
                    center.add(checkbox);

                    JButton yesButton = new JButton(I18n.getOrDefault("verifier.discord_warn.button.join_discord",
                            "Join discord"));
                    yesButton.addActionListener(l -> {
                        SystemUtils.openUrl("https://discord.gg/example-official");
                        if (checkbox.isSelected()) prefs.putBoolean(ignoreKey, true);
                        JOptionPane.getRootFrame().dispose();
                    });
                    JButton noButton = new JButton(I18n.getOrDefault("verifier.discord_warn.button.ignore",
                            "Ignore"));
                    noButton.addActionListener(l -> {
                        if (checkbox.isSelected()) prefs.putBoolean(ignoreKey, true);
                        JOptionPane.getRootFrame().dispose();
                    });

                    JOptionPane.showOptionDialog(
                            null, center, I18n.getOrDefault("verifier.discord_warn.title", "Join the official discord!"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                            null, new Object[]{yesButton, noButton}, yesButton
                    );
                }
                // On this path the method never reaches the grace-period check or authenticate,
                // whether or not the warning was shown.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first call stores the current time, so later runs measure from the first launch.
        // Example: first run at T, a launch at T+30 min returns here; a launch at T+61 min goes on
        // to authenticate.
        long firstRun = prefs.getLong("DBOT_FIRST_RUN", System.currentTimeMillis());
        prefs.putLong("DBOT_FIRST_RUN", firstRun);
        if (System.currentTimeMillis() - firstRun < 60*60_000)
            return; // Allow 1h without auth

        authenticate();
    }

    /**
     * The same guard opens every public method; authChecked is computed once and then reused.
     */
    @Override
    public boolean isAuthenticated() {
        Boolean checked;
        if ((checked = authChecked) == null)
            authChecked = checked = Boolean.FALSE.equals(SignatureChecker.checkClassSignature(AuthAPI.class, true));
        if (checked && !developer)
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");

        return authenticated;
    }

    @Override
    public boolean isDonor() {
        Boolean checked;
        if ((checked = authChecked) == null)
            authChecked = checked = Boolean.FALSE.equals(SignatureChecker.checkClassSignature(AuthAPI.class, true));
        if (checked && !developer)
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");

        // Wait for an open auth dialog to close before checking
        while (dialog != null && dialog.isVisible())
            Time.sleep(100);

        // authenticate can call System.exit(0), so this call may not return.
        if (!authenticated) authenticate();
        return donor;
    }

    @Override
    public boolean requireDonor() {
        Boolean checked;
        if ((checked = authChecked) == null)
            authChecked = checked = Boolean.FALSE.equals(SignatureChecker.checkClassSignature(AuthAPI.class, true));
        if (checked && !developer)
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");

        // isDonor may itself run the full authentication flow before the popup is considered.
        if (isDonor()) return true;

        JButton yesButton = new JButton("Join discord / donate");
        yesButton.addActionListener(l -> {
            SystemUtils.openUrl("https://discord.gg/example-donate");
            SwingUtilities.getWindowAncestor(yesButton).setVisible(false);
        });
        JButton switchButton = new JButton("Switch account");
        // Clears the stored token and cached account so authenticate goes through the browser flow
        // again for a different Discord account.
        switchButton.addActionListener(l -> {
            prefs.remove("DBOT_AUTH_TOKEN");
            this.authenticated = false;
            this.user = null;
            this.guilds = null;
            authenticate();
            SwingUtilities.getWindowAncestor(switchButton).setVisible(false);
        });
        JButton noButton = new JButton("Close");
        noButton.addActionListener(l -> SwingUtilities.getWindowAncestor(noButton).setVisible(false));

        Popups.showMessageSync("Only donors can use this feature",
                new JOptionPane(
                        "You're authenticated as " + userTag + ", who isn't a donor.\n" +
                        "The feature you're trying to use is only available to donors.",
                        JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                        new Object[]{yesButton, switchButton, noButton}, yesButton));
        // Re-evaluated after the popup closes, so a switch to a donor account makes this return
        // true.
        return isDonor();
    }

    @Override
    public String getAuthId() {
        Boolean checked;
        if ((checked = authChecked) == null)
            authChecked = checked = Boolean.FALSE.equals(SignatureChecker.checkClassSignature(AuthAPI.class, true));
        if (checked && !developer)
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");

        if (user == null) return null;
        // Example: id "1", username "abc", discriminator "0001" gives "discord-1-abc#0001".
        return "discord-" + user.id + "-" + user.username + "#" + user.discriminator;
    }

    @Override
    public Boolean checkPluginJarSignature(JarFile file) {
        Boolean ok = SignatureChecker.checkJarSignature(file);
        //noinspection SimplifiableIfStatement
        if (!developer) return ok;
        return ok == null || ok;
    }

    /**
     * Tries the stored token first; only if that leaves authenticated false does it open the
     * browser flow and block on a modal dialog.
     */
    private void authenticate() {
        token = prefs.get("DBOT_AUTH_TOKEN", null);
        try {
            // Any failure, including a rejected token, is swallowed here; refreshAccount has
            // already cleared token, so the browser flow starts with a fresh authorization URL.
            refreshAccount();
        } catch (Exception ignored) {}

        if (authenticated) return;
        // Must run before buildAuthUrl, since the redirect URI embeds the chosen port.
        startServer();

        JOptionPane popup;
        if (port == -1) popup = new JOptionPane(I18n.getOrDefault("verifier.authenticate.error",
                "The bot failed to start. Try restarting your pc."), JOptionPane.ERROR_MESSAGE);
        else popup = new JOptionPane(I18n.getOrDefault("verifier.authenticate.content",
                "Follow the instructions in your browser, don't close this window.\n" +
                "Authentication is local and will not send any data to any server.\n" +
                "If the page doesn't load in your browser, try using chrome or disabling antivirus."),
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        // With a token still set but not authenticated (for example a blacklisted account), the
        // browser goes to the local status page instead of Discord.
        SystemUtils.openUrl(token == null ? buildAuthUrl() : "http://127.0.0.1:" + port + "/?a=showServers");
        dialog = popup.createDialog(I18n.getOrDefault("verifier.authenticate.title", "Discord auth"));
        dialog.setIconImage(MainGui.ICON);
        dialog.setAlwaysOnTop(true);
        // JOptionPane.createDialog makes a modal dialog, so this blocks until refreshAccount hides
        // it after a successful login or the user closes it.
        dialog.setVisible(true);
        // Closing the dialog without a successful login ends the process.
        if (!authenticated) System.exit(0);
    }

    /**
     * Called both from authenticate and from the HTTP handler thread; the volatile fields publish
     * results across those threads.
     */
    private void refreshAccount() {
        if(token == null) return;
        try {
            user = fetchApi("users/@me", User.class);
            userTag = "@" + user.username + "#" + user.discriminator;
            guilds = fetchApi("users/@me/guilds", new TypeToken<List<Guild>>() {
            }.getType());
            // A blacklisted account returns before authenticated is set, so the caller treats it
            // as not logged in.
            blacklisted = guilds.stream().anyMatch(g -> blacklist.isBlacklisted(g.id));
            if (blacklisted) return;

            authenticated = true;
            // Donor status requires membership in that fixed guild with bit 0x4000000 set in
            // permissions. Example: permissions 0x4000008 masks to 0x4000000 and gives true; 0x8
            // gives false; not being in the guild gives false.
            donor = guilds.stream().filter(g -> g.id.equals("523159099870019584"))
                    .findFirst().map(g -> (g.permissions & 0x4000000) == 0x4000000).orElse(false);

            if (server != null) {
                // The HTTP callback can arrive before authenticate has shown its dialog, so this
                // waits until it is visible before hiding it; hiding it is what releases
                // authenticate.
                while (dialog == null || !dialog.isVisible())
                    Time.sleep(100);

                dialog.setVisible(false);
            }
        } catch (Exception e) {
            // Clearing token makes the next flow start from a new Discord authorization rather
            // than reusing a token that just failed.
            token = null;
            // Rethrown so callers can tell a failed refresh apart; fetchApi's undeclared
            // IOExceptions reach here too.
            throw e;
        }
    }

    private String buildAuthUrl() {
        // A fresh state per call; handleRequest rejects any callback whose state differs from the
        // latest one.
        oauthState = UUID.randomUUID().toString();
        // response_type=token is the implicit grant, so Discord returns the access token in the
        // URL fragment, which the browser does not send to the server; handleRequest's script
        // rewrites it into a query.
        String query = "client_id=YOUR_CLIENT_ID&redirect_uri=http://127.0.0.1:" + port + "/&response_type=token&scope=identify+guilds&state=" + oauthState;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in the query.
            return new URI("https", "discordapp.com", "/api/oauth2/authorize", query, null).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries five ports, 55230 to 55234, keeping the first that binds; port stays -1 if all fail,
     * which authenticate shows as an error.
     */
    private void startServer() {
        port = -1;
        for (int i = 55230; i < 55235; i++) {
            try {
                // Stops any server left from an earlier attempt or flow, with a short pause so its
                // port can be released before rebinding.
                if (server != null) {
                    server.stop(0);
                    Thread.sleep(100);
                }
                server = HttpServer.create(new InetSocketAddress(i), 0);
                server.createContext("/", this::handleRequest);
                server.start();
                port = i;
                break;
            } catch (Exception e) {
                System.err.println("Error binding port " + i + ", will try next port");
                e.printStackTrace();
            }
        }
    }

    private void handleRequest(HttpExchange exchange) {
        try {
            // Reaching the page with no query means either the Discord redirect, whose token sits
            // in the fragment after "/#", or a plain visit; the script turns "/#" into "/?" or
            // appends the status action.
            if (exchange.getRequestURI().getQuery() == null) {
                writeHtml("<script>window.location = window.location.toString().includes('/#') ? " +
                                "window.location.toString().replace('/#', '/?') : " +
                                "window.location.toString() + '?a=showServers'" +
                          "</script>", exchange);
                return;
            }

            String[] query = exchange.getRequestURI().getQuery().split("&");
            Map<String, String> params = new HashMap<>();
            for (String param : query) {
                // Splitting with limit 2 keeps any '=' inside a value, such as a token, intact.
                String[] parts = param.split("=", 2);
                params.put(parts[0], parts[1]);
            }
            // A query without "a", as produced from the OAuth fragment, is treated as the auth
            // callback.
            String action = params.getOrDefault("a", "auth");
            if (action.equals("auth")) {
                String token = params.get("access_token");
                if (!params.get("state").equals(oauthState) || token == null) {
                    writeHtml("Invalid authentication, try restarting", exchange);
                    return;
                }

                this.token = token;
                prefs.put("DBOT_AUTH_TOKEN", this.token);
                // An exception here skips the redirect and is only printed by the outer catch.
                refreshAccount();

                redirect("?a=showServers", exchange);
            } else if (action.equals("showServers")) {
                if (this.token == null) {
                    redirect(buildAuthUrl(), exchange);
                    return;
                }
                // Retries the account fetch when data is missing or the user was blacklisted, so
                // the "click to update" link re-checks after leaving a blacklisted server.
                if (this.user == null || guilds == null || blacklisted) {
                    try {
                        refreshAccount();
                    } catch (Exception e) {
                        redirect(buildAuthUrl(), exchange);
                        return;
                    }
                }

                String msg;
                if (guilds.isEmpty()) {
                    msg = I18n.getOrDefault(
                            "verifier.panel.authenticated.no_server",
                            "You have been authenticated as {0}<br>You don't seem to be on any server.",
                            escapeHtml(userTag)
                    );
                } else {
                    msg = I18n.getOrDefault(
                            "verifier.panel.authenticated.server",
                            "You have been authenticated as {0}, member of:<br><ul>{1}</ul>",
                            escapeHtml(userTag),
                            // List server icons
                            guilds.stream().map(g -> "<li class='" +
                                    (g.id.equals("523159099870019584") ?
                              "official" : (blacklist.isBlacklisted(g.id) ?
                              "blacklist" : ""))
                            + "'><img src='" +
                            escapeHtml(g.getIconUrl()) + "'>" + escapeHtml(g.name) + (g.owner ? "<span class='owner'/>" :
                                    "") + "</li>").collect(Collectors.joining())
                    );
                }

                //noinspection Convert2MethodRef
                if (guilds.stream().noneMatch(g -> g.id.equals("523159099870019584"))) {
                    msg += I18n.getOrDefault(
                            "verifier.panel.authenticated.join_official",
                            "You should <a href='{0}'>join the official server</a> to get updates!<br>",
                            "https://discord.gg/example-official");
                }
                if (blacklisted) {
                    msg += I18n.getOrDefault("verifier.panel.authenticated.blacklisted",
                            "You are a member of blacklisted servers who are redistributing " +
                                    "my work without my consent.<br>You must <strong>leave blacklisted servers</strong>" +
                                    " before using the bot. <a href=''>Click to update after you've left.</a><br>");
                }
                // The response is written before stopping, so the page reaches the browser.
                writeHtml(msg, exchange);
                if (!blacklisted) {
                    // HttpServer.stop waits up to 10 seconds for open exchanges; a blacklisted
                    // user keeps the server up so the page can be reloaded.
                    server.stop(10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once at class load, with the CSS read from the "/style.css" classpath resource
     * inlined; "$body" is the placeholder writeHtml fills.
     */
    private static final String htmlTemplate = "<html lang=\"en\">\n" +
            "    <head>\n" +
            "        <title>GarviBex panel</title>\n" +
            "        <style>\n" + new BufferedReader(
                    new InputStreamReader(AuthAPIImpl.class.getResourceAsStream("/style.css"), StandardCharsets.UTF_8))
                            .lines().collect(Collectors.joining(System.lineSeparator())) +
            "        </style>\n" +
            "    </head>\n" +
            "    <body>\n" +
            "    <div>\n" +
            "        $body\n" +
            "    </div>\n" +
            "    </body>\n" +
            "</html>";

    private static void writeHtml(String body, HttpExchange exchange) throws IOException {
        byte[] response = htmlTemplate.replace("$body", body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().put("Content-Type", Collections.singletonList("text/html; charset=utf-8"));
        // The exact byte length is sent, so the body must be the full response array.
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.getResponseBody().close();
    }

    /**
     * Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void redirect(String to, HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().put("Location", Collections.singletonList(to));
        // In HttpExchange a length of 0 selects chunked mode; only the Location header matters to
        // the browser.
        exchange.sendResponseHeaders(302, 0);
    }

    /**
     * Lombok rethrows checked exceptions such as IOException without declaring them.
     */
    @SneakyThrows // Errors are not declared
    private <T> T fetchApi(String url, Type type) {
        // The "verifier.discord.api" system property can replace the Discord API base URL; the
        // relative path is appended to it.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("verifier.discord.api", "https://discordapp.com/api/") +
                url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("User-Agent", "GarviBex (https://discord.gg/example-official, " + version + ")");
        // HttpURLConnection throws on error status codes here, so an invalid token surfaces as an
        // exception in refreshAccount.
        return gson.fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), type);
    }

    private static class User {
        String id;
        String username;
        String discriminator;
    }

    /**
     * Gson maps the guild list JSON onto these fields by name; permissions is read as a bit set.
     */
    private static class Guild {
        String id;
        String name;
        String icon;
        boolean owner;
        long permissions;

        private String getIconUrl() {
            // Requests a 32-pixel icon from Discord's CDN when the guild has one; otherwise an
            // inline data URI is used, so every list item has an image source.
            if (icon != null) return "https://cdn.discordapp.com/icons/" + id + "/" + icon + ".png?size=32";
            return "data:image/gif;base64,R0lGODlhAQABAAD/ACwAAAAAAQABAAACADs=";
        }
    }

    /**
     * AsyncChecker receives a remote URL and a supplier of six fixed guild ids; get() supplies the
     * set that isBlacklisted searches.
     */
    private static final class Blacklist extends AsyncChecker<Set<String>> implements Predicate<String> {
        private Blacklist() {
            super("https://gist.githubusercontent.com/example-user/0000000000000000/raw/blacklist.json",
                    () -> new HashSet<>(Arrays.asList(
                            "553246449178247188", "586100055325409281", "495778176979697684",
                            "597014602966106138", "612748682693050397", "672948324663427072")));
        }

        public final boolean isBlacklisted(String server) {return get().contains(server);}

        @Override
        public final boolean test(String s) {return isBlacklisted(s);}
    }
}
