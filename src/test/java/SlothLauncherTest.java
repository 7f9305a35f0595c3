/*
 * Tests the SlothLauncher class end to end by running it as a separate JVM in an empty temporary
 * game folder, with HTTP routed to a host started from stubs/host.sh or to a socket the test
 * scripts itself. Before each test, a served folder and a game folder are created and the host is
 * started on a free port; after each test, the host is stopped. Each test launches the launcher,
 * then checks its console output, the files it wrote into the game folder, and how many times the
 * client recorded a run in ran.txt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the launcher in a fresh game folder against stubs/host.sh.
public class SlothLauncherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Path served, game;
    private int port;
    private Process host;

    @Before
    public void startHost() throws Exception {
        served = temp.newFolder("host").toPath();
        game = temp.newFolder("game").toPath();
        port = freePort();
        host = new ProcessBuilder("bash", "stubs/host.sh", served.toString(), "" + port).redirectErrorStream(true).start();
        // Blocks until the host writes its first byte of output, so no launch connects before the
        // host is ready.
        host.getInputStream().read();
    }

    @After
    public void stopHost() throws Exception {
        host.destroy();
        host.waitFor();
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket closes on return, so nothing
     * listens there until the host binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String launch(int hostPort) throws Exception {
        // Uses the test's own java executable; the proxy properties send every plain HTTP request
        // to localhost:hostPort whatever URL the launcher uses, and the game folder becomes the
        // working directory.
        Process launcher = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + hostPort,
                "-cp", new File("target/classes").getAbsolutePath(), "SlothLauncher")
                .directory(game.toFile()).redirectErrorStream(true).start();
        // Reads until the launcher closes its output, so this returns only after the launcher is
        // done.
        String output = new String(launcher.getInputStream().readAllBytes());
        launcher.waitFor();
        return output;
    }

    // The client starts after the launcher exits.
    private void awaitClientRuns(int runs) throws Exception {
        Path trace = game.resolve("ran.txt");
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until ran.txt exists with at
        // least runs lines; the assertion below then requires exactly that many.
        for (int i = 0; i < 100 && (!Files.exists(trace) || Files.readAllLines(trace).size() < runs); i++) {
            Thread.sleep(100);
        }
        assertEquals(runs, Files.readAllLines(trace).size());
    }

    private byte[] servedJar() throws Exception {
        return Files.readAllBytes(served.resolve("downloads/SlothLite.jar"));
    }

    @Test
    public void firstInstallThenStartWhenUpToDate() throws Exception {
        assertTrue(launch(port).contains("Download complete!"));
        assertArrayEquals(servedJar(), Files.readAllBytes(game.resolve("SlothLite.jar")));
        assertEquals("1.0", Files.readString(game.resolve("local_version.txt")));
        awaitClientRuns(1);

        // The version is unchanged, so the second launch must start the client without
        // downloading.
        assertFalse(launch(port).contains("Downloading"));
        awaitClientRuns(2);
    }

    @Test
    public void updatesToNewerVersion() throws Exception {
        Files.writeString(game.resolve("SlothLite.jar"), "old client");
        Files.writeString(game.resolve("local_version.txt"), "1.0");
        // A host that drops the jar after 2 of 99 bytes
        try (ServerSocket breaking = new ServerSocket(0)) {
            new Thread(() -> {
                // Each accepted connection gets the next reply in order: first the version 2.0 (3
                // bytes), then a jar that promises 99 bytes but sends only 2; exceptions are
                // swallowed so a failed connection does not stop the loop.
                for (String reply : new String[] {"3\n\n2.0", "99\n\nPK", "3\n\n2.0"}) {
                    try (Socket client = breaking.accept()) {
                        client.getInputStream().read(new byte[999]);
                        client.getOutputStream().write(("HTTP/1.0 200 OK\nContent-Length: " + reply).getBytes());
                    } catch (Exception e) {
                    }
                }
            }).start();
            assertTrue(launch(breaking.getLocalPort()).contains("incomplete file"));
        }
        // A broken download must leave the installed jar untouched.
        assertEquals("old client", Files.readString(game.resolve("SlothLite.jar")));

        // Advertising 2.0 on the real host makes the next launch update.
        Files.writeString(served.resolve("version.txt"), "2.0\n");
        assertTrue(launch(port).contains("New version found! (2.0)"));
        assertArrayEquals(servedJar(), Files.readAllBytes(game.resolve("SlothLite.jar")));
        assertEquals("2.0", Files.readString(game.resolve("local_version.txt")));
        awaitClientRuns(1);
    }

    @Test
    public void startsInstalledClientWhenHostUnreachable() throws Exception {
        Files.write(game.resolve("SlothLite.jar"), servedJar());
        // The port from freePort has nothing listening, so the version check fails and the already
        // installed jar is started.
        assertTrue(launch(freePort()).contains("Could not check version server. Skipping version check."));
        awaitClientRuns(1);
    }

    @Test
    public void reportsFailedDownload() throws Exception {
        Files.delete(served.resolve("downloads/SlothLite.jar"));
        assertTrue(launch(port).contains("CRITICAL ERROR: Web server returned code 404"));
        // When the download fails, no local version may be recorded.
        assertFalse(Files.exists(game.resolve("local_version.txt")));
    }
}
