/*
 * Logs in to a Minecraft RCON port and runs commands there, returning each reply's text. The
 * constructor opens the socket and sends the password as a type-3 packet; sendCommand sends a
 * type-2 packet. Both go through request, which writes one packet and then reads exactly one reply
 * packet. answerId keeps the id of the last reply, and the constructor checks it to tell whether
 * the login was accepted.
 */
package me.mkn.ServerManagementOnDiscord;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Minecraft の RCON: パケットは長さ・ID・種別 (3 ログイン, 2 コマンド, 0 応答)・本文・0x00 0x00 (リトルエンディアン)
public class RconClient implements AutoCloseable {

    private final Socket socket;
    private int answerId;

    public RconClient(String host, int port, String password) throws IOException {
        socket = new Socket(host, port);
        request(3, password);
        // A refused login comes back with id -1. The socket is closed before throwing, because the
        // caller never receives the object and so could not close it.
        if (answerId == -1) {
            close();
            throw new IOException("RCON login refused");
        }
    }

    public String sendCommand(String command) throws IOException {
        return request(2, command);
    }

    private String request(int type, String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts id (4), type (4), body (n) and two null bytes, so it is 10+n.
        // With the field's own 4 bytes the packet needs 14+n bytes. The request id is always 1.
        packet.putInt(10 + body.length).putInt(1).putInt(type).put(body).putShort((short) 0);
        socket.getOutputStream().write(packet.array());

        ByteBuffer head = ByteBuffer.wrap(read(12)).order(ByteOrder.LITTLE_ENDIAN);
        int length = head.getInt();
        answerId = head.getInt();
        // length counts the id and type already read, so read(length-8) takes the rest. The last
        // two of those bytes are the nulls and are left out of the string. For example, length 10
        // gives an empty string.
        return new String(read(length - 8), 0, length - 10, StandardCharsets.UTF_8);
    }

    private byte[] read(int count) throws IOException {
        InputStream in = socket.getInputStream();
        // readNBytes blocks until count bytes arrive or the stream ends. A short array therefore
        // means the server closed the connection.
        byte[] bytes = in.readNBytes(count);
        if (bytes.length < count) throw new IOException("RCON connection closed");
        return bytes;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
