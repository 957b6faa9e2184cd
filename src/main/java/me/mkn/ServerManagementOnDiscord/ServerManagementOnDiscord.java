/*
 * Velocity proxy plugin that relays chat between players and a Discord channel, launches backend
 * servers from configured batch files, and labels every tab-list entry with the player's server.
 * The configuration is loaded once when the proxy initialises, and every command, listener and
 * scheduled task reads it after that, so nothing else is registered when loading fails. A main
 * Discord bot relays chat and serves the start-server slash command. A periodic ping starts a
 * per-server status bot when its server becomes reachable and shuts it down when the server stops
 * answering; that bot forwards admin slash commands over RCON. Start requests from Discord and
 * from the proxy command both go through executeBat, which applies a per-server cooldown.
 */
package me.mkn.ServerManagementOnDiscord;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.player.TabListEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.CommandAutoCompleteInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;

/**
 * The proxy registers this class as the plugin, and it is also added as a JDA listener on the main
 * bot, so one instance receives both proxy events and Discord interactions.
 */
@Plugin(
        id = "server_management_on_discord",
        name = "Server Management On Discord",
        version = "1.0.0",
        authors = {"ExampleDev"}
)
public class ServerManagementOnDiscord extends ListenerAdapter {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Stays null when the token is missing, equals the default written on first run, or login
    // throws; chat relay to Discord is then skipped.
    private JDA mainJda;
    // Keyed by configured server name. An entry exists only while the last ping found that server
    // reachable. The map is concurrent because ping callbacks run on other threads.
    private final Map<String, JDA> statusBots = new ConcurrentHashMap<>();
    private CommentedConfigurationNode config;

    // Epoch milliseconds of the last launch attempt, keyed by the name exactly as passed to
    // executeBat, so different letter cases form different keys.
    private final Map<String, Long> lastStartTimes = new ConcurrentHashMap<>();
    // Minimum gap between two launches of the same server, 60 seconds.
    private static final long COOLDOWN_MS = 60000;

    @Inject
    public ServerManagementOnDiscord(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Every later handler dereferences config, so all setup stops here if the file cannot be
        // read or created.
        if (!loadConfig()) return;

        // Registered before the Discord login, so the proxy command still works when the bot fails
        // to start.
        server.getCommandManager().register(server.getCommandManager().metaBuilder("start-server").build(), new StartServerCommand());
        // Adds one proxy command for each configured server-name.
        registerDirectCommands();

        String mainToken = config.node("discord", "token").getString();
        if (mainToken != null && !mainToken.equals("YOUR_BOT_TOKEN_HERE")) {
            try {
                // awaitReady blocks initialisation until the gateway is ready. The MESSAGE_CONTENT
                // intent lets onMessageReceived read message text.
                mainJda = JDABuilder.createDefault(mainToken)
                        .enableIntents(GatewayIntent.MESSAGE_CONTENT, GatewayIntent.GUILD_MESSAGES)
                        .addEventListeners(this).build().awaitReady();

                // The final true enables autocomplete for the server option, which
                // onCommandAutoCompleteInteraction answers.
                mainJda.updateCommands().addCommands(
                        Commands.slash("start-server", "Start a specific server")
                                .addOption(OptionType.STRING, "server", "Server name", true, true)
                ).queue();
            } catch (Exception e) {
                // A login failure is only logged, and the plugin runs on without the main bot.
                logger.error("Main Bot Error: {}", e.getMessage());
            }
        }

        // Interval is in seconds; it defaults to 5 when the key is unset.
        server.getScheduler().buildTask(this, this::checkServerStatus)
                .repeat(Duration.ofSeconds(config.node("status-check", "interval").getLong(5)))
                .schedule();

        // Runs every second, in addition to the rebuilds triggered by connect and disconnect
        // events.
        server.getScheduler().buildTask(this, this::updateAllTabLists)
                .repeat(Duration.ofSeconds(1))
                .schedule();
    }

    // タブリストの即時更新イベント
    @Subscribe(order = PostOrder.LAST)
    public void onServerConnected(ServerConnectedEvent event) {
        // Refreshes tab lists at once rather than waiting for the next one-second tick.
        updateAllTabLists();
    }

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        // Drops the leaving player's entry from every connected player's tab list before the rest
        // are rebuilt.
        server.getAllPlayers().forEach(p -> p.getTabList().removeEntry(event.getPlayer().getGameProfile().getId()));
        updateAllTabLists();
    }

    // Visits every viewer and target pair, so the cost grows with the square of the player count:
    // 20 players means 400 entry updates per call.
    private void updateAllTabLists() {
        Collection<Player> allPlayers = server.getAllPlayers();
        for (Player viewer : allPlayers) {
            for (Player target : allPlayers) {
                // A player with no current server yet is labelled Unknown.
                String internalName = target.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("Unknown");
                String displayName = getDisplayNameFromConfig(internalName);
                Component tabFormat = Component.text()
                        .append(Component.text("[" + displayName + "] ", NamedTextColor.AQUA))
                        .append(Component.text(target.getUsername(), NamedTextColor.WHITE)).build();

                // Updates an existing entry in place; otherwise adds a new one built from the
                // target's profile.
                viewer.getTabList().getEntry(target.getGameProfile().getId())
                        .ifPresentOrElse(
                                entry -> entry.setDisplayName(tabFormat),
                                () -> viewer.getTabList().addEntry(TabListEntry.builder()
                                        .profile(target.getGameProfile())
                                        .displayName(tabFormat)
                                        .tabList(viewer.getTabList())
                                        .build())
                        );
            }
        }
    }

    // Returns the configured spelling when names match ignoring case. For example, internal
    // "Lobby" with configured "lobby" gives "lobby". A name that matches nothing is returned
    // unchanged.
    private String getDisplayNameFromConfig(String internalName) {
        for (CommentedConfigurationNode node : config.node("status-bots").childrenList()) {
            String configName = node.node("server-name").getString();
            if (internalName.equalsIgnoreCase(configName)) return configName;
        }
        return internalName;
    }

    // Runs only at initialisation, so only names present then get a command. Missing or empty
    // names are skipped.
    private void registerDirectCommands() {
        for (CommentedConfigurationNode node : config.node("status-bots").childrenList()) {
            String sName = node.node("server-name").getString();
            if (sName != null && !sName.isEmpty()) {
                server.getCommandManager().register(server.getCommandManager().metaBuilder(sName).build(), new DirectConnectCommand(sName));
            }
        }
    }

    private class DirectConnectCommand implements SimpleCommand {
        private final String target;
        public DirectConnectCommand(String target) { this.target = target; }
        @Override public void execute(Invocation invocation) {
            // Non-player sources such as the console are ignored without a reply.
            if (!(invocation.source() instanceof Player player)) return;
            // Does nothing when the proxy has no server registered under this name.
            server.getServer(target).ifPresent(s -> player.createConnectionRequest(s).fireAndForget());
        }
    }

    @Override
    public void onCommandAutoCompleteInteraction(@NotNull CommandAutoCompleteInteractionEvent event) {
        // Only the server option of start-server is answered; other autocomplete requests get no
        // reply.
        if (event.getName().equals("start-server") && event.getFocusedOption().getName().equals("server")) {
            // Matches by prefix, ignoring case: input "lo" matches both "lobby" and "Lounge".
            String input = event.getFocusedOption().getValue().toLowerCase();
            List<Command.Choice> options = config.node("status-bots").childrenList().stream()
                    .map(node -> node.node("server-name").getString())
                    .filter(Objects::nonNull)
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .map(name -> new Command.Choice(name, name))
                    .collect(Collectors.toList());
            event.replyChoices(options).queue();
        }
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        if (!event.getName().equals("start-server")) return;
        // The option was registered as required, so it is present here.
        String target = event.getOption("server").getAsString();
        // Looks up the server ignoring case; null means no entry matched or the entry has no
        // start-bat-path.
        String path = getBatPath(target);
        if (path == null) {
            event.reply("Server configuration not found.").setEphemeral(true).queue();
            return;
        }
        // The ping inside executeBat finishes asynchronously, so the reply is deferred and the
        // result goes out later as a follow-up through the interaction hook.
        event.deferReply().queue();
        executeBat(target, path, (msg, success) -> event.getHook().sendMessage((success ? "✅ " : "❌ ") + msg).queue());
    }

    // Discordからのメッセージ受信
    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Skips every bot author, including this bot's own relayed chat, so messages do not echo
        // back into the game.
        if (event.getAuthor().isBot()) return;
        // Compared as a string with the channel's id; an unset channel-id disables the relay.
        String cid = config.node("discord", "channel-id").getString();
        if (cid != null && event.getChannel().getId().equals(cid)) {
            Component msg = Component.text()
                    .append(Component.text("[Discord] ", NamedTextColor.AQUA))
                    .append(Component.text(event.getAuthor().getEffectiveName() + ": ", NamedTextColor.WHITE))
                    .append(Component.text(event.getMessage().getContentDisplay(), NamedTextColor.WHITE)).build();
            // getContentDisplay shows mentions as readable names rather than raw ids.
            server.getAllPlayers().forEach(p -> p.sendMessage(msg));
        }
    }

    // Proxy-side equivalent of the Discord slash command, reporting in green or red to whoever ran
    // it.
    private class StartServerCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            // With no argument, prints usage and starts nothing.
            if (args.length == 0) {
                invocation.source().sendMessage(Component.text("Usage: /start-server <name>", NamedTextColor.RED));
                return;
            }
            // Only the first argument is used; any further ones are ignored.
            String target = args[0];
            String path = getBatPath(target);
            if (path != null) {
                executeBat(target, path, (msg, success) -> invocation.source().sendMessage(Component.text(msg, success ? NamedTextColor.GREEN : NamedTextColor.RED)));
            } else {
                invocation.source().sendMessage(Component.text("Server not configured: " + target, NamedTextColor.RED));
            }
        }
        @Override
        public List<String> suggest(Invocation invocation) {
            // An empty input matches every configured name.
            String input = invocation.arguments().length > 0 ? invocation.arguments()[0].toLowerCase() : "";
            return config.node("status-bots").childrenList().stream()
                    .map(node -> node.node("server-name").getString())
                    .filter(name -> name != null && name.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());
        }
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Shows "?" when the sender has no current server.
        String sName = event.getPlayer().getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?");
        // The sender is left out of the broadcast by comparing usernames.
        String username = event.getPlayer().getUsername();
        String chatMessage = event.getMessage();

        // ゲーム内チャット用のフォーマットを作成して送信
        Component proxyMsg = Component.text()
                .append(Component.text("[" + sName + "] ", NamedTextColor.GREEN))
                .append(Component.text(username + ": ", NamedTextColor.WHITE))
                .append(Component.text(chatMessage, NamedTextColor.WHITE))
                .build();

        // 発言者本人以外の全プレイヤーに送信
        server.getAllPlayers().stream()
                .filter(p -> !p.getUsername().equals(username))
                .forEach(p -> p.sendMessage(proxyMsg));

        // Discord への送信
        String cid = config.node("discord", "channel-id").getString();
        // Needs a logged-in main bot and a configured channel-id.
        if (mainJda != null && cid != null) {
            TextChannel c = mainJda.getTextChannelById(cid);
            // An empty allowed-mentions list stops player text from pinging users or roles. A
            // channel the bot cannot see returns null, and the message is dropped.
            if (c != null) c.sendMessage("**[" + sName + "]** " + username + ": " + chatMessage).setAllowedMentions(List.of()).queue();
        }
    }

    // Steps run in order: cooldown check, proxy registration lookup, then an asynchronous ping
    // where a failure counts as offline and triggers the launch. The callback runs on the caller's
    // thread for the cooldown and unregistered cases, and on the ping completion thread otherwise.
    private void executeBat(String sName, String batPath, BiConsumer<String, Boolean> callback) {
        long now = System.currentTimeMillis();
        // A name with no entry defaults to 0, so its first request always passes.
        if (now - lastStartTimes.getOrDefault(sName, 0L) < COOLDOWN_MS) {
            // Remaining time is rounded down. Last start at 1000 ms and now at 16500 ms gives
            // (60000 − 15500) / 1000 = 44 s.
            callback.accept("Starting up... Please wait " + ((COOLDOWN_MS - (now - lastStartTimes.get(sName))) / 1000) + "s.", false);
            return;
        }
        server.getServer(sName).ifPresentOrElse(rs -> rs.ping().whenComplete((ping, throwable) -> {
            // A server that answers the ping is reported as online, and no cooldown is recorded.
            if (throwable == null) { callback.accept(sName + " is online.", false); return; }
            File file = new File(batPath);
            // A missing file also leaves the cooldown unset, so the request can be retried at
            // once.
            if (!file.exists()) { callback.accept("File not found.", false); return; }
            try {
                // Recorded before the process is spawned, so the cooldown applies even when start
                // throws.
                lastStartTimes.put(sName, System.currentTimeMillis());
                // Runs the batch file through the Windows command shell's start, which returns
                // without waiting. Only the file name is passed because the working directory is
                // set to the file's folder on the next line.
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", file.getName());
                pb.directory(file.getParentFile());
                pb.start();
                // Reports success as soon as the process is spawned, not when the server answers
                // pings.
                callback.accept("Starting " + sName, true);
            } catch (IOException e) { callback.accept("Error: " + e.getMessage(), false); }
        }), () -> callback.accept("Server not registered.", false));
    }

    // Returns the path from the first entry whose name matches ignoring case, or null when no
    // entry matches.
    private String getBatPath(String sName) {
        for (CommentedConfigurationNode node : config.node("status-bots").childrenList()) {
            if (sName.equalsIgnoreCase(node.node("server-name").getString())) return node.node("start-bat-path").getString();
        }
        return null;
    }

    // Entries without a name or token are skipped. A server the proxy has no registration for is
    // never pinged, so its bot never starts.
    private void checkServerStatus() {
        for (CommentedConfigurationNode node : config.node("status-bots").childrenList()) {
            String sName = node.node("server-name").getString(), token = node.node("token").getString();
            if (sName == null || token == null) continue;
            server.getServer(sName).ifPresent(rs -> rs.ping().whenComplete((ping, throwable) -> {
                // Any ping failure, including a timeout, counts as offline.
                boolean isOnline = (throwable == null);
                JDA active = statusBots.get(sName);
                // Starts a bot only when a reachable server has none recorded, and shuts down the
                // recorded bot once its server stops answering. RCON settings fall back to the
                // shown defaults when their keys are absent.
                if (isOnline && active == null) setupStatusBot(sName, token, node.node("rcon-address").getString("127.0.0.1"), node.node("rcon-port").getInt(25575), node.node("rcon-password").getString("password"));
                else if (!isOnline && active != null) { active.shutdown(); statusBots.remove(sName); }
            }));
        }
    }

    // awaitReady blocks the ping completion thread. The bot is stored only after a successful
    // login, so a failed login is retried on the next check.
    private void setupStatusBot(String sName, String token, String host, int port, String pass) {
        try {
            JDA jda = JDABuilder.createDefault(token).addEventListeners(new ListenerAdapter() {
                @Override public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
                    // Maps the slash command to console text; for example, whitelist-add with
                    // player "Steve" becomes "whitelist add Steve".
                    String cmd = switch (event.getName()) {
                        case "stop" -> "stop";
                        case "whitelist-add" -> "whitelist add " + event.getOption("player").getAsString();
                        case "console" -> event.getOption("command").getAsString();
                        default -> null;
                    };
                    // Only guild members with Administrator permission are served. Unknown
                    // commands, direct messages and other users get no reply at all.
                    if (cmd == null || event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) return;
                    // The RCON round-trip runs on a proxy scheduler task, so the reply is deferred
                    // and the JDA event thread does not wait.
                    event.deferReply().queue();
                    server.getScheduler().buildTask(ServerManagementOnDiscord.this, () -> {
                        // Opens a fresh connection for each command and closes it when the block
                        // ends.
                        try (RconClient rcon = new RconClient(host, port, pass)) {
                            String res = rcon.sendCommand(cmd);
                            // A null or empty response is shown as Done.
                            event.getHook().sendMessage("✅ **[" + sName + "]** Result: `" + (res != null && !res.isEmpty() ? res : "Done") + "`").queue();
                        } catch (Exception e) { event.getHook().sendMessage("❌ Error: " + e.getMessage()).queue(); }
                    }).schedule();
                }
            }).build().awaitReady();
            // Registers this bot's own global commands; they exist only while the bot is running.
            jda.updateCommands().addCommands(Commands.slash("stop", "Stop"), Commands.slash("whitelist-add", "Add").addOption(OptionType.STRING, "player", "Name", true), Commands.slash("console", "Run").addOption(OptionType.STRING, "command", "CMD", true)).queue();
            statusBots.put(sName, jda);
        } catch (Exception e) { logger.error("Bot Error: " + e.getMessage()); }
    }

    // Returns false only on an IO failure. On first run it writes a default file with one sample
    // status-bots entry and uses it; otherwise it loads the existing file.
    private boolean loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) Files.createDirectories(dataDirectory);
            Path path = dataDirectory.resolve("config.conf");
            HoconConfigurationLoader loader = HoconConfigurationLoader.builder().path(path).build();
            if (!Files.exists(path)) {
                config = loader.createNode();
                config.node("discord", "token").set("YOUR_BOT_TOKEN_HERE");
                config.node("discord", "channel-id").set("000000000000000000");
                config.node("status-check", "interval").set(5);
                CommentedConfigurationNode bots = config.node("status-bots");
                CommentedConfigurationNode sample = bots.appendListNode();
                sample.node("server-name").set("lobby");
                sample.node("token").set("BOT_TOKEN");
                sample.node("start-bat-path").set("C:\\path\\to\\start.bat");
                sample.node("rcon-address").set("127.0.0.1");
                sample.node("rcon-port").set(25575);
                sample.node("rcon-password").set("password");
                // Saved to disk so the generated layout can be edited before the next start.
                loader.save(config);
            } else config = loader.load();
            return true;
        } catch (IOException e) { logger.error("Config Error: {}", e.getMessage()); return false; }
    }
}
