/*
 * Runs the plug-in end to end inside the ProxyServer class. Each test starts a MinecraftServer on
 * free ports and points the proxy's lobby at it. It then writes or skips a config, loads the
 * plug-in from the test class path and fires the initialize event. JDABuilder is mocked
 * statically, so no Discord connection is made. Every token passed to createDefault is recorded,
 * and the listeners given to the builder are captured so bot handlers can be called directly.
 * Lines go in through proxy.input, and the text captured from System.out is compared with what
 * players and the console should see.
 */
package me.mkn.ServerManagementOnDiscord;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import minecraft.MinecraftServer;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.events.interaction.command.CommandAutoCompleteInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.Command;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;

class ServerManagementOnDiscordTest {
    @TempDir Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * RETURNS_SELF makes every chained builder call return this same mock, so only build needs
     * stubbing.
     */
    final JDABuilder builder = mock(JDABuilder.class, RETURNS_SELF);
    /**
     * Deep stubs return the same nested mock for a repeated chain with equal arguments. That is
     * what lets a later verify reach getTextChannelById("42").sendMessage(...).
     */
    final JDA jda = mock(JDA.class, RETURNS_DEEP_STUBS);
    /**
     * Copy-on-write, because tokens arrive from the scheduler thread as well as the test thread.
     */
    final List<String> tokens = new CopyOnWriteArrayList<>();
    final Answer<JDABuilder> createDefault = invocation -> {
        tokens.add(invocation.getArgument(0));
        return builder;
    };
    /**
     * A Mockito static mock only acts on the thread that created it, so this one covers the test
     * thread alone.
     */
    final MockedStatic<JDABuilder> jdaBuilder = mockStatic(JDABuilder.class, createDefault);
    /**
     * Port 0 lets the system choose free game and RCON ports; getLocalPort reads them back.
     */
    final MinecraftServer mc = new MinecraftServer(0, 0, "pw");
    ProxyServer proxy;

    /**
     * Declared because the initializer of mc can throw IOException.
     */
    ServerManagementOnDiscordTest() throws IOException {}

    @AfterEach
    void close() throws IOException {
        // Closing the static mock frees JDABuilder for the next test. Closing both sockets makes
        // accept fail, which ends the server's accept loops.
        jdaBuilder.close();
        mc.game.close();
        mc.rcon.close();
    }

    /** lobby is the Minecraft stand-in, survival is offline; without config the data folder stays empty. */
    void start(boolean config) throws Exception {
        when(builder.build()).thenReturn(jda);
        when(jda.awaitReady()).thenReturn(jda);
        // Output is redirected before the proxy exists, so everything the plug-in and the proxy
        // print lands in out. Autoflush keeps out current.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        proxy = new ProxyServer(dir, "lobby=localhost:" + mc.game.getLocalPort(), "survival=localhost:1");
        // JDA is mocked on the scheduler's thread too, where the status checks run
        proxy.getScheduler().buildTask(this, () -> mockStatic(JDABuilder.class, createDefault)).schedule();
        // The proxy hands the plug-in plugins/<id> under its folder as the data directory.
        // Creating the folder here lets config.conf be written before load.
        Path data = Files.createDirectories(dir.resolve("plugins/server_management_on_discord"));
        // Only lobby has a token and RCON settings. The survival start path points into the temp
        // folder, and that file exists only after a test writes it.
        if (config) Files.writeString(data.resolve("config.conf"), """
                discord { token = main, channel-id = "42" }
                status-check.interval = 1
                status-bots = [
                  { server-name = lobby, token = T, start-bat-path = x, rcon-port = %d, rcon-password = pw }
                  { server-name = survival, start-bat-path = "%s" }
                ]""".formatted(mc.rcon.getLocalPort(), dir.resolve("start.bat")));
        // Load comes after the mocking task is queued. The executor has a single thread, so that
        // task runs before anything the plug-in schedules.
        proxy.load(getClass().getClassLoader());
        // The proxy calls the plug-in's initialize handler synchronously here.
        proxy.fire(new ProxyInitializeEvent());
    }

    /** The listener of the main bot (0) or of lobby's status bot (1), once built. */
    ListenerAdapter bot(int index) {
        ArgumentCaptor<Object> listeners = ArgumentCaptor.forClass(Object.class);
        // Waits up to 5 s for index+1 calls, because a status bot is built on the scheduler
        // thread. Captured values are in call order, so 0 is the main bot's listener.
        verify(builder, timeout(5000).atLeast(index + 1)).addEventListeners(listeners.capture());
        return (ListenerAdapter) listeners.getAllValues().get(index);
    }

    String type(String... lines) {
        // Only these lines' output is kept, and it is complete on return because the proxy calls
        // commands and listeners on this thread.
        out.reset();
        for (String line : lines) proxy.input(line);
        return out.toString();
    }

    @Test
    void startWritesTheSampleConfigAndRegistersTheCommands() throws Exception {
        start(false);
        // start(false) wrote nothing, so this file must come from the plug-in.
        assertTrue(Files.readString(dir.resolve("plugins/server_management_on_discord/config.conf")).contains("server-name=lobby"));
        // Suggestions print as a list. "L" lists only lobby, so matching ignores case.
        assertEquals("[console] [lobby]\n", type("complete console /start-server L"));
        // alice joins survival, /lobby moves her, and her tab list then shows only herself under
        // lobby.
        assertEquals("[alice] [lobby] alice\n", type("join alice survival", "say alice /lobby", "tab alice"));
    }

    @Test
    void startServerInGame() throws Exception {
        start(true);
        assertEquals("[console] Usage: /start-server <name>\n", type("say console /start-server"));
        assertEquals("[console] Server not configured: nope\n", type("say console /start-server nope"));
        // lobby answers the ping, so starting it is refused.
        assertEquals("[console] lobby is online.\n", type("say console /start-server lobby"));
        // start.bat does not exist yet.
        assertEquals("[console] File not found.\n", type("say console /start-server survival"));
        Files.writeString(dir.resolve("start.bat"), "touch started");
        assertEquals("[console] Starting survival\n", type("say console /start-server survival"));
        // A second request while survival is still offline reports that it is starting.
        assertTrue(type("say console /start-server survival").startsWith("[console] Starting up... Please wait "));
        // Polls for up to 5 s (50 × 100 ms) for the script's touch to create the file.
        for (int i = 0; i < 50 && !Files.exists(dir.resolve("started")); i++) Thread.sleep(100);
        assertTrue(Files.exists(dir.resolve("started")));
    }

    @Test
    void tabListAndChat() throws Exception {
        start(true);
        // Tab entries sit in a hash map keyed by UUID, so their order is not fixed and only
        // containment is checked.
        String tab = type("join alice lobby", "join bob survival", "tab alice");
        assertTrue(tab.contains("[alice] [lobby] alice\n") && tab.contains("[alice] [survival] bob\n"), tab);
        // Only bob's line appears: the chat is not printed back to alice, and it carries her
        // server's name.
        assertEquals("[bob] [lobby] alice: hello\n", type("say alice hello"));
        // The same line also goes to channel 42 with mentions turned off.
        verify(jda.getTextChannelById("42").sendMessage("**[lobby]** alice: hello")).setAllowedMentions(List.of());
        // Once bob leaves, his entry is gone from alice's tab list.
        assertEquals("[alice] [lobby] alice\n", type("leave bob", "tab alice"));
    }

    @Test
    void mainBotStartServerAndAutocomplete() throws Exception {
        start(true);
        ListenerAdapter bot = bot(0);
        SlashCommandInteractionEvent unknown = slash("start-server", "server", "nope", true);
        bot.onSlashCommandInteraction(unknown);
        // reply(...) with equal arguments returns the same deep mock, so this checks that the
        // reply was made ephemeral.
        verify(unknown.reply("Server configuration not found.")).setEphemeral(true);
        SlashCommandInteractionEvent lobby = slash("start-server", "server", "lobby", true);
        bot.onSlashCommandInteraction(lobby);
        verify(lobby).deferReply();
        // lobby is online, so the deferred reply reports failure.
        verify(lobby.getHook()).sendMessage("❌ lobby is online.");

        CommandAutoCompleteInteractionEvent complete = mock(CommandAutoCompleteInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(complete.getName()).thenReturn("start-server");
        when(complete.getFocusedOption().getName()).thenReturn("server");
        // "Su" matches survival regardless of case, and lobby is filtered out.
        when(complete.getFocusedOption().getValue()).thenReturn("Su");
        bot.onCommandAutoCompleteInteraction(complete);
        verify(complete).replyChoices(List.of(new Command.Choice("survival", "survival")));
    }

    @Test
    void discordMessagesReachThePlayers() throws Exception {
        start(true);
        ListenerAdapter bot = bot(0);
        type("join alice lobby");
        bot.onMessageReceived(message(false, "42"));
        bot.onMessageReceived(message(true, "42"));
        bot.onMessageReceived(message(false, "7"));
        // Only the non-bot message in channel 42 reaches alice. The bot's message and channel 7
        // print nothing.
        assertEquals("[alice] [Discord] dave: hi\n", out.toString());
    }

    @Test
    void statusBotRunsItsCommandsOverRcon() throws Exception {
        start(true);
        ListenerAdapter bot = bot(1);
        // survival has no token, so only the main bot and lobby's status bot are built.
        assertEquals(List.of("main", "T"), tokens);
        // Waits until the status bot has registered its three slash commands.
        verify(jda.updateCommands(), timeout(5000)).addCommands(any(), any(), any());

        SlashCommandInteractionEvent add = slash("whitelist-add", "player", "alice", true);
        bot.onSlashCommandInteraction(add);
        // The command runs over RCON away from this thread, so the hook is checked with a timeout.
        verify(add.getHook(), timeout(5000)).sendMessage("✅ **[lobby]** Result: `Added alice to the whitelist`");
        // The server now refuses the login with id -1, and RconClient turns that into the error
        // below.
        mc.password = "other";
        SlashCommandInteractionEvent refused = slash("console", "command", "whitelist list", true);
        bot.onSlashCommandInteraction(refused);
        verify(refused.getHook(), timeout(5000)).sendMessage("❌ Error: RCON login refused");
        mc.password = "pw";
        // This stop comes from a non-admin first. If it ran, the server would close, and the admin
        // stop below could get no reply.
        bot.onSlashCommandInteraction(slash("stop", null, null, false));
        SlashCommandInteractionEvent stop = slash("stop", null, null, true);
        bot.onSlashCommandInteraction(stop);
        verify(stop.getHook(), timeout(5000)).sendMessage("✅ **[lobby]** Result: `Stopping the server`");
        // After the stop, the status bot shuts down its JDA.
        verify(jda, timeout(5000)).shutdown();
    }

    static SlashCommandInteractionEvent slash(String name, String option, String value, boolean admin) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getName()).thenReturn(name);
        // the hook is made here: made at once on two threads, deep stubs would give two
        when(event.getHook()).thenReturn(mock(InteractionHook.class, RETURNS_DEEP_STUBS));
        when(event.getMember().hasPermission(Permission.ADMINISTRATOR)).thenReturn(admin);
        if (option != null) when(event.getOption(option).getAsString()).thenReturn(value);
        return event;
    }

    static MessageReceivedEvent message(boolean bot, String channel) {
        MessageReceivedEvent event = mock(MessageReceivedEvent.class, RETURNS_DEEP_STUBS);
        when(event.getAuthor().isBot()).thenReturn(bot);
        when(event.getChannel().getId()).thenReturn(channel);
        when(event.getAuthor().getEffectiveName()).thenReturn("dave");
        when(event.getMessage().getContentDisplay()).thenReturn("hi");
        return event;
    }
}
