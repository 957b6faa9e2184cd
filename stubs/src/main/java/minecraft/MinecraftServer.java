// Stand-in for a Minecraft server, which can't be had here: started with its game port, RCON port and RCON password.
// It takes connections on the game port, so that a ping finds it online, and answers RCON on the other:
// whitelist add <name>, stop (answers, then closes both ports) and an unknown-command line for the rest.
package minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class MinecraftServer {
    public final ServerSocket game, rcon;
    public volatile String password;

    public MinecraftServer(int gamePort, int rconPort, String password) throws IOException {
        game = new ServerSocket(gamePort);
        rcon = new ServerSocket(rconPort);
        this.password = password;
        new Thread(() -> serve(game)).start();
        new Thread(() -> serve(rcon)).start();
    }

    public static void main(String[] args) throws IOException {
        new MinecraftServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            // Connections are served one at a time, so a second RCON client waits until the first
            // disconnects. A real server serves them concurrently.
            try (Socket socket = server.accept()) {
                // Game connections are closed at once without any Minecraft protocol, so only a
                // bare TCP connect succeeds.
                if (server == rcon) talk(socket);
            } catch (IOException e) {
                // the connection is over, or the port was closed
            }
        }
    }

    private void talk(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        boolean loggedIn = false;
        while (true) {
            int length = Integer.reverseBytes(in.readInt()), id = Integer.reverseBytes(in.readInt()), type = Integer.reverseBytes(in.readInt());
            String payload = new String(in.readNBytes(length - 10), StandardCharsets.UTF_8);
            in.readNBytes(2);
            if (type == 3) {
                loggedIn = payload.equals(password);
                send(socket, loggedIn ? id : -1, 2, "");
            } else if (type == 2 && loggedIn) {
                send(socket, id, 0, answer(payload));
                if (payload.equals("stop")) {
                    game.close();
                    rcon.close();
                }
            }
        }
    }

    private String answer(String command) {
        if (command.startsWith("whitelist add ")) return "Added " + command.substring(14) + " to the whitelist";
        return command.equals("stop") ? "Stopping the server" : "Unknown command: " + command;
    }

    private static void send(Socket socket, int id, int type, String payload) throws IOException {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).putShort((short) 0);
        socket.getOutputStream().write(packet.array());
    }
}
