// A plain stand-in for GerSang's game server, for tests and local runs; it is not the game's
// server. Run it with `java stubs/GameServer.java PORT` (0 picks a free port). It listens on
// 127.0.0.1 only, prints "GameServer listening on 127.0.0.1:PORT" and answers each of
// GameConnection's requests (tag = 12 characters, field = 10 characters) from the bytes it carries:
//   1  "1" tag "V103"                      -> 8 bytes: the tag's last 4 characters and the version
//   3  "3" tag field "V103"                -> 12 bytes: "OK" and the field
//   4  "4" tag field "V103"                -> 10 bytes: "4", the field's last digit (the item
//                                             number) and the field's first 8 characters
//   5  "5" tag p1 "V103" p2(10) p3(10)     -> 98 bytes: the tag's last 4 characters and the
//                                             version, p2, p3, then five rows of p1's first 3
//                                             characters ('_' if short), the row number and p2
// A request whose parameters hold an 'X' is refused: its reply is all 'X'. It serves at most 1000
// connections and exits after 120 seconds without one.
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class GameServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(120000);
            System.out.println("GameServer listening on 127.0.0.1:" + server.getLocalPort());
            System.out.flush();
            for (int served = 0; served < 1000; served++) {
                Socket client;
                try {
                    client = server.accept();
                } catch (SocketTimeoutException e) {
                    return;
                }
                try (client) {
                    client.setSoTimeout(5000);
                    answer(new DataInputStream(client.getInputStream()), client.getOutputStream());
                } catch (Exception e) {
                    System.err.println("GameServer: " + e);
                }
            }
        }
    }

    private static void answer(DataInputStream in, OutputStream out) throws Exception {
        int type = in.read();
        if (type < 0 || "1345".indexOf(type) < 0) {
            return;
        }
        String tag = read(in, 12);
        String reply;
        if (type == '1') {
            reply = tag.substring(8) + read(in, 4);
        } else if (type == '3' || type == '4') {
            String field = read(in, 10);
            read(in, 4);
            reply = type == '3' ? "OK" + field : "4" + field.charAt(9) + field.substring(0, 8);
            if (field.indexOf('X') >= 0) {
                reply = reply.replaceAll(".", "X");
            }
        } else {
            StringBuilder p1 = new StringBuilder();
            while (p1.length() < 100 && (p1.length() < 4 || !p1.toString().endsWith("V103"))) {
                p1.append(read(in, 1));
            }
            p1.setLength(p1.length() - 4);
            String p2 = read(in, 10), p3 = read(in, 10);
            StringBuilder rows = new StringBuilder(tag.substring(8) + "V103" + p2 + p3);
            for (int i = 0; i < 5; i++) {
                rows.append((p1 + "___").substring(0, 3)).append(i).append(p2);
            }
            reply = rows.toString();
            if ((p1.toString() + p2 + p3).indexOf('X') >= 0) {
                reply = reply.replaceAll(".", "X");
            }
        }
        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String read(DataInputStream in, int n) throws Exception {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
