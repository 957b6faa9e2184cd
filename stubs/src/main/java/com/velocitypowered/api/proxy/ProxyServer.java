// Stand-in for Velocity's API and the proxy itself: run in a folder with servers as name=host:port, it loads plugins/*.jar
// and takes from standard input: join <player> <server>, leave <player>, say|complete <player|console> <line>, tab <player>.
package com.velocitypowered.api.proxy;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyServer {
    private final Path folder;
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final Audience console = new Audience() {
        @Override
        public void sendMessage(Component message) { print("console", message); }
    };

    public ProxyServer(Path folder, String... servers) {
        this.folder = folder;
        for (String server : servers) {
            String[] parts = server.split("[=:]");
            this.servers.put(parts[0].toLowerCase(), new RegisteredServer(parts[0], parts[1], Integer.parseInt(parts[2])));
        }
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer(Path.of(""), args);
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            proxy.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, ProxyServer.class.getClassLoader()));
        }
        proxy.fire(new ProxyInitializeEvent());
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> {
            try {
                proxy.input(line);
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        });
        System.exit(0);
    }

    static void print(String to, Component message) {
        System.out.println("[" + to + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Creates the plug-in that velocity-plugin.json names through its @Inject constructor and registers its @Subscribe methods. */
    public void load(ClassLoader loader) throws Exception {
        String json = new String(loader.getResource("velocity-plugin.json").openStream().readAllBytes());
        String id = field(json, "id");
        Constructor<?> constructor = Arrays.stream(loader.loadClass(field(json, "main")).getConstructors())
                .filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> type == ProxyServer.class ? this
                : type == Logger.class ? LoggerFactory.getLogger(id) : folder.resolve("plugins").resolve(id)).toArray();
        Object plugin = constructor.newInstance(args);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) listeners.add(new Object[]{plugin, method});
        }
    }

    private static String field(String json, String name) {
        return json.split("\"" + name + "\"\\s*:\\s*\"")[1].split("\"")[0];
    }

    /**
     * Matching listeners run at once on the caller's thread in registration order, ignoring
     * PostOrder, and nothing is returned. Velocity fires events asynchronously, honours PostOrder
     * and returns a future.
     */
    public void fire(Object event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(listener[0], event);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void input(String line) {
        String[] words = line.split(" ", 3);
        Player player = players.get(words[1]);
        Audience source = words[1].equals("console") ? console : player;
        switch (words[0]) {
            case "join" -> players.computeIfAbsent(words[1], name -> new Player(this, name))
                    .createConnectionRequest(getServer(words[2]).orElseThrow()).fireAndForget();
            case "leave" -> fire(new DisconnectEvent(players.remove(words[1])));
            case "say", "complete" -> {
                if (words[0].equals("say") && !words[2].startsWith("/")) {
                    fire(new PlayerChatEvent(player, words[2]));
                    return;
                }
                String[] typed = words[2].substring(1).split(" ", -1);
                SimpleCommand command = commands.get(typed[0].toLowerCase());
                SimpleCommand.Invocation invocation = new SimpleCommand.Invocation(source, Arrays.copyOfRange(typed, 1, typed.length));
                if (words[0].equals("say")) command.execute(invocation);
                else source.sendMessage(Component.text(command.suggest(invocation).toString()));
            }
            case "tab" -> player.getTabList().entries.values().forEach(entry -> player.sendMessage(entry.displayName));
        }
    }

    public CommandManager getCommandManager() { return new CommandManager(); }

    public Scheduler getScheduler() { return new Scheduler(); }

    public Collection<Player> getAllPlayers() { return players.values(); }

    public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name.toLowerCase())); }

    public class CommandManager {
        public CommandMeta metaBuilder(String alias) { return new CommandMeta(alias); }

        public void register(CommandMeta meta, SimpleCommand command) { commands.put(meta.alias().toLowerCase(), command); }
    }

    public record CommandMeta(String alias) {
        public CommandMeta build() { return this; }
    }

    public class Scheduler {
        /**
         * The plugin argument is ignored here. Velocity ties each task to its plug-in.
         */
        public TaskBuilder buildTask(Object plugin, Runnable task) { return new TaskBuilder(task); }
    }

    public class TaskBuilder {
        private final Runnable task;
        private Duration every;

        TaskBuilder(Runnable task) { this.task = task; }

        public TaskBuilder repeat(Duration every) {
            this.every = every;
            return this;
        }

        public void schedule() {
            // Without repeat, the task runs once as soon as the single thread is free. A repeat
            // starts with no delay, because this builder has no delay setting, unlike Velocity's.
            if (every == null) executor.execute(task);
            else executor.scheduleAtFixedRate(task, 0, every.toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
