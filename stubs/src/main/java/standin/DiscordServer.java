package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for Discord: one guild on loopback, with the REST API (under /api/v10/) and the gateway
 * that a real JDA bot connects to. The guild has @everyone, the bot's role and the Linked role;
 * any user joins it when first named. It applies what the bot asks (replies, role changes, new
 * roles) and sends the events Discord sends. Console lines: "[userId] /link [code]",
 * "[userId] /status", "[userId] /servers", "[userId] boost", "[userId] unboost", "[userId] roles";
 * "[userId] dm /link [code]" and so on send the command in a direct message with the bot.
 */
public class DiscordServer extends WebSocketServer {
    private static final String BOT_ID = "1000";
    private static final String BOT_ROLE_ID = "1001";
    private static final String CHANNEL_ID = "1002";
    private static final String DM_CHANNEL_ID = "1003";
    private final HttpServer rest;
    private final String guildId;
    private final Map<String, DataObject> roles = new LinkedHashMap<>();
    private final Map<String, DataObject> members = new LinkedHashMap<>();
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private WebSocket bot;
    private int sequence;
    private long nextId = 9000;

    public DiscordServer(int restPort, int gatewayPort, String guildId, String linkedRoleId) throws IOException {
        super(new InetSocketAddress("127.0.0.1", gatewayPort));
        setReuseAddr(true);
        this.guildId = guildId;
        addRole(guildId, "@everyone", 0, "0");
        addRole(BOT_ROLE_ID, "Bot", 10, "268435456"); // MANAGE_ROLES, as a bot is given
        addRole(linkedRoleId, "Linked", 1, "0");
        members.put(BOT_ID, newMember(BOT_ID, "stand-in-bot", true).put("roles", DataArray.empty().add(BOT_ROLE_ID)));
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", this::handleRest);
    }

    /**
     * Arguments: REST port, gateway port, guild id, Linked role id.
     */
    public static void main(String[] args) throws Exception {
        DiscordServer discord = new DiscordServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        discord.start();
        System.out.println("Discord stand-in: REST http://127.0.0.1:" + args[0] + "/api/v10/, gateway ws://127.0.0.1:" + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(discord.run(line));
            }
        }
        discord.close();
    }

    @Override
    public void start() {
        rest.start();
        super.start();
    }

    public void close() throws InterruptedException {
        rest.stop(0);
        stop(1000);
    }

    /**
     * Runs one console line and returns what it answers: the bot's reply to a slash command, or
     * the member's role names.
     */
    public String run(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        boolean dm = words.length > 2 && words[1].equals("dm");
        if (dm) {
            words = line.trim().replaceFirst("\\s+dm\\s+", " ").split("\\s+");
        }
        String action = words.length > 1 ? words[1] : "";
        switch (action) {
            case "boost", "unboost":
                return boost(words[0], action.equals("boost"));
            case "roles":
                return roles(words[0]);
            case "/link", "/status", "/servers":
                String name = action.substring(1);
                if (name.equals("link") && words.length < 3) {
                    return "/link needs a code";
                }
                for (int tries = 0; tries < 100 && !registered(name); tries++) {
                    Thread.sleep(100);
                }
                if (!registered(name)) {
                    return "The bot has not registered /" + name;
                }
                replies.clear();
                interact(words[0], name, words.length > 2 ? words[2] : null, dm);
                String reply = replies.poll(10, TimeUnit.SECONDS);
                return reply != null ? reply : "No reply from the bot";
            default:
                return "Use: <userId> [dm] /link <code> | [dm] /status | [dm] /servers | boost | unboost | roles";
        }
    }

    public synchronized boolean botConnected() {
        return bot != null;
    }

    public synchronized String registeredCommands() {
        return String.join(", ", commands.keySet());
    }

    private synchronized boolean registered(String command) {
        return bot != null && commands.containsKey(command);
    }

    private synchronized String boost(String userId, boolean boosting) {
        DataObject member = member(userId);
        member.put("premium_since", boosting ? OffsetDateTime.now(ZoneOffset.UTC).toString() : null);
        dispatch("GUILD_MEMBER_UPDATE", withGuild(member));
        return userId + (boosting ? " boosts the guild" : " stops boosting");
    }

    private synchronized String roles(String userId) {
        return member(userId).getArray("roles").stream(DataArray::getString)
                .map(id -> roles.get(id).getString("name")).collect(Collectors.joining(", "));
    }

    private synchronized void interact(String userId, String name, String code, boolean dm) {
        DataArray options = DataArray.empty();
        if (code != null) {
            options.add(DataObject.empty().put("name", "code").put("type", 3).put("value", code));
        }
        String id = String.valueOf(nextId++);
        DataObject interaction = DataObject.empty().put("id", id).put("type", 2).put("token", "token-" + id)
                .put("application_id", BOT_ID).put("authorizing_integration_owners", DataObject.empty().put("0", guildId))
                .put("data", DataObject.empty().put("id", commands.get(name)).put("name", name).put("type", 1)
                        .put("options", options));
        if (dm) {
            // A direct message has no guild and no member: the user and a private channel (type 1).
            DataObject user = member(userId).getObject("user");
            interaction.put("channel_id", DM_CHANNEL_ID).put("user", user).put("context", 1)
                    .put("channel", DataObject.empty().put("id", DM_CHANNEL_ID).put("type", 1).put("recipients", DataArray.empty().add(user)));
        } else {
            interaction.put("guild_id", guildId).put("channel_id", CHANNEL_ID)
                    .put("channel", DataObject.empty().put("id", CHANNEL_ID).put("type", 0))
                    .put("guild", DataObject.empty().put("id", guildId).put("features", DataArray.empty()))
                    .put("member", member(userId)).put("context", 0);
        }
        dispatch("INTERACTION_CREATE", interaction);
    }

    /**
     * The member of that user id; a user not yet in the guild joins it.
     */
    private DataObject member(String userId) {
        if (!members.containsKey(userId)) {
            members.put(userId, newMember(userId, "user" + userId, false));
            dispatch("GUILD_MEMBER_ADD", withGuild(members.get(userId)));
        }
        return members.get(userId);
    }

    private static DataObject newMember(String userId, String username, boolean bot) {
        return DataObject.empty()
                .put("user", DataObject.empty().put("id", userId).put("username", username).put("discriminator", "0").put("bot", bot))
                .put("roles", DataArray.empty()).put("joined_at", "2024-01-01T00:00:00+00:00").put("premium_since", null);
    }

    private DataObject withGuild(DataObject member) {
        return DataObject.fromJson(member.toString()).put("guild_id", guildId);
    }

    private DataObject addRole(String id, String name, int position, String permissions) {
        DataObject role = DataObject.empty().put("id", id).put("name", name).put("color", 0)
                .put("position", position).put("permissions", permissions);
        roles.put(id, role);
        return role;
    }

    private synchronized void dispatch(String type, DataObject data) {
        if (bot != null) {
            bot.send(DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data).toString());
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        connection.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String message) {
        switch (DataObject.fromJson(message).getInt("op")) {
            case 1 -> connection.send("{\"op\":11}");
            case 2 -> {
                // Any identify is accepted and its token is never checked, unlike Discord, which
                // closes the connection with code 4004 for a bad token.
                bot = connection;
                DataObject user = members.get(BOT_ID).getObject("user");
                dispatch("READY", DataObject.empty().put("v", 10).put("user", user).put("session_id", "session")
                        .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guildId).put("unavailable", true)))
                        .put("private_channels", DataArray.empty()));
                DataObject channel = DataObject.empty().put("id", CHANNEL_ID).put("type", 0).put("name", "general")
                        .put("position", 0).put("permission_overwrites", DataArray.empty());
                dispatch("GUILD_CREATE", DataObject.empty().put("id", guildId).put("name", "Stand-in guild")
                        .put("afk_timeout", 300).put("member_count", members.size())
                        .put("roles", DataArray.fromCollection(roles.values()))
                        .put("members", DataArray.fromCollection(members.values()))
                        .put("channels", DataArray.empty().add(channel)).put("threads", DataArray.empty())
                        .put("emojis", DataArray.empty()).put("voice_states", DataArray.empty())
                        .put("guild_scheduled_events", DataArray.empty()));
                System.out.println("Bot connected.");
            }
            case 6 -> {
                // A resume is accepted for any session and replays no missed events, unlike
                // Discord, which resends the events after the given sequence before RESUMED.
                bot = connection;
                dispatch("RESUMED", DataObject.empty());
            }
            default -> {
            }
        }
    }

    @Override
    public synchronized void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (connection == bot) {
            bot = null;
            System.out.println("Bot disconnected: " + code + " " + reason);
        }
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    private void handleRest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 204;
        String response = null;
        synchronized (this) {
            if (method.equals("GET") && String.join("/", path).equals("users/@me")) {
                status = 200;
                response = members.get(BOT_ID).getObject("user").toString();
            } else if (method.equals("PUT") && path.length == 3 && path[2].equals("commands")) {
                DataArray registered = DataArray.fromJson(body);
                commands.clear();
                registered.stream(DataArray::getObject).forEach(command -> {
                    // Every overwrite gives each command a new id, unlike Discord, which keeps the
                    // id of an existing command with the same name.
                    command.put("id", String.valueOf(nextId++));
                    commands.put(command.getString("name"), command.getString("id"));
                });
                System.out.println("Bot registered commands: " + registeredCommands());
                status = 200;
                response = registered.toString();
            } else if (method.equals("POST") && path[0].equals("interactions")) {
                // Only the reply's embeds are kept, plain content is dropped, and the interaction
                // id and token in the path go unchecked, unlike Discord, which rejects an unknown
                // or expired interaction.
                replies.add(DataObject.fromJson(body).getObject("data").getArray("embeds").stream(DataArray::getObject)
                        .map(DiscordServer::format).collect(Collectors.joining("\n")));
            } else if (path.length == 6 && path[2].equals("members") && path[4].equals("roles") && roles.containsKey(path[5])) {
                DataObject member = member(path[3]);
                DataArray memberRoles = member.getArray("roles").remove(path[5]);
                if (method.equals("PUT")) {
                    memberRoles.add(path[5]);
                }
                System.out.println("user" + path[3] + (method.equals("PUT") ? " gets role " : " loses role ")
                        + roles.get(path[5]).getString("name"));
                dispatch("GUILD_MEMBER_UPDATE", withGuild(member));
            } else if (method.equals("POST") && path.length == 3 && path[2].equals("roles")) {
                DataObject request = DataObject.fromJson(body);
                // Only the requested name and permissions are used; colour, hoist and the other
                // role fields Discord accepts are ignored.
                DataObject role = addRole(String.valueOf(nextId++), request.getString("name"), 1,
                        String.valueOf(request.getLong("permissions", 0)));
                System.out.println("Role " + role.getString("name") + " created");
                status = 200;
                response = role.toString();
            } else {
                status = 404;
                response = "{\"code\":0,\"message\":\"404: Not Found\"}";
            }
        }
        byte[] bytes = response == null ? new byte[0] : response.getBytes(StandardCharsets.UTF_8);
        if (response != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * An embed as text: title, description, then a line for each field.
     */
    private static String format(DataObject embed) {
        StringBuilder text = new StringBuilder(embed.getString("title", ""));
        text.append('\n').append(embed.getString("description", ""));
        embed.optArray("fields").ifPresent(fields -> fields.stream(DataArray::getObject).forEach(field ->
                text.append('\n').append(field.getString("name")).append(": ").append(field.getString("value"))));
        return text.toString();
    }
}
