/*
 * Tests GameConnection replies against a stub server that runs as a separate java process for the
 * whole class, with two tests that stand in their own loopback sockets. start() boots the game
 * through GameDriver and launches the stub on port 0. It reads the stub's first stdout line and
 * stores the text after its last colon in the property gersang.server.port before any connection
 * is made. Each test opens a fresh connection through send(). Tests that point the property
 * elsewhere put back the previous value in finally, so later tests still reach the stub.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameConnection as the game creates it, after the real start-up, against the stand-in server
 * stubs/GameServer.java, which the class starts on a free loopback port and stops.
 */
public class GameConnectionTest {
    /**
     * Shared by every test: the game's canvas and the stub process, both set once in start().
     */
    private static GameCanvas game;
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/GameServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the stub prints its first line, so no test runs before the port is
        // known.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("gersang.server.port", line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * Waits out status 1, then requires status 2; any other final status fails the calling test.
     */
    private static GameConnection send(int cmd, String param1, String param2, String param3) {
        GameConnection connection = new GameConnection(game);
        assertTrue(connection.send(cmd, param1, param2, param3));
        GameDriver.waitUntil("the reply", () -> connection.status != 1);
        assertEquals(2, connection.status);
        return connection;
    }

    @Test
    public void loginStoresTheReplyInGerSangOpt1() throws Exception {
        send(1, "", "", "");
        assertEquals("SS04V103", game.netMessage);
        assertArrayEquals("SS04V103".getBytes(), GameDriver.record("GerSangOpt1"));
    }

    @Test
    public void resultLoadsTheResultTexts() {
        send(3, "42", "", "");
        assertEquals("OK0000000042", game.netMessage);
        assertArrayEquals(game.loadStrings(2, 10, 5), game.dialogLines);
    }

    @Test
    public void refusedResultIsXAndLoadsTheRefusalTexts() {
        send(2, "X", "", "");
        assertEquals("X", game.netMessage);
        assertArrayEquals(game.loadStrings(2, 3, 5), game.dialogLines);
    }

    @Test
    public void messagePicksTheItemNameByTheSecondCharacter() {
        send(4, "", "", "");
        assertEquals("\u53c2! \u4fc3\u6f9c\u6241\u96c0\u752b..", game.netMessage);
    }

    @Test
    public void detailsFillMessage2AndTheLabels() {
        send(5, "ab", "7", "8");
        assertEquals("0000000008", game.netMessage);
        for (int i = 0; i < 5; i++) {
            assertEquals("ab_" + i, game.menuLabels[i]);
            assertEquals("0000000007", game.helpLabels[i]);
        }
    }

    @Test
    public void detailsArrivingInTwoChunksFillTheSameFields() throws Exception {
        // Reply layout: an 8-character header, two 10-digit fields (7, then 8), then five records
        // of a label plus a 10-digit number. netMessage takes the second field; each helpLabels
        // entry takes a record's number.
        String reply = "SS04V10300000000070000000008";
        for (int i = 0; i < 5; i++) {
            reply += "ab_" + i + "0000000007";
        }
        byte[] bytes = reply.getBytes("ISO-8859-1");
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // setProperty returns the old value, which both finally blocks restore.
            String serverPort = System.setProperty("gersang.server.port", Integer.toString(listener.getLocalPort()));
            Thread server = new Thread(() -> {
                try (Socket client = listener.accept()) {
                    // readFully blocks until exactly 39 request bytes arrive, so the reply is only
                    // written after the whole request.
                    new DataInputStream(client.getInputStream()).readFully(new byte[39]);
                    OutputStream out = client.getOutputStream();
                    // Writes 4 bytes and the rest 500 ms later, so the client must assemble a
                    // reply that arrives split.
                    out.write(bytes, 0, 4);
                    out.flush();
                    Thread.sleep(500);
                    out.write(bytes, 4, bytes.length - 4);
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            try {
                send(5, "ab", "7", "8");
            } finally {
                System.setProperty("gersang.server.port", serverPort);
                // join lets the reply thread finish before the try-with-resources closes the
                // listener.
                server.join();
            }
        }
        assertEquals("0000000008", game.netMessage);
        for (int i = 0; i < 5; i++) {
            assertEquals("ab_" + i, game.menuLabels[i]);
            assertEquals("0000000007", game.helpLabels[i]);
        }
    }

    @Test
    public void noServerListeningIsStatus3() throws Exception {
        String port;
        // The port is bound and then released at once, so nothing listens there. send() returns
        // false and leaves status 3.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = Integer.toString(closed.getLocalPort());
        }
        String serverPort = System.setProperty("gersang.server.port", port);
        try {
            GameConnection connection = new GameConnection(game);
            assertFalse(connection.send(4, "", "", ""));
            assertEquals(3, connection.status);
        } finally {
            System.setProperty("gersang.server.port", serverPort);
        }
    }
}
