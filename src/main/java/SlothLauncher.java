/*
 * Compares a version string served over HTTP with one stored in a local file, downloads the client
 * jar when it is missing or the versions differ, then starts it in a separate JVM and exits. main
 * drives the whole flow: fetchRemoteVersion and getLocalVersion supply the two strings it
 * compares, downloadUpdate replaces the jar, and saveLocalVersion records the remote version only
 * after a download succeeds.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class SlothLauncher {

    // === PATHS ===
    private static final String VERSION_URL = "http://launcher-host.example/version.txt";
    private static final String CLIENT_URL = "http://launcher-host.example/downloads/SlothLite.jar";
    
    private static final String LOCAL_JAR = "SlothLite.jar";
    private static final String LOCAL_VER_FILE = "local_version.txt";

    public static void main(String[] args) {
        System.out.println("Checking for updates...");

        try {
            boolean needsUpdate = false;
            File localJar = new File(LOCAL_JAR);

            // 1. Check if client exists
            if (!localJar.exists()) {
                // A missing jar forces a download without reading either version, so the version
                // server is contacted only afterwards when recording the new version.
                needsUpdate = true;
            } else {
                // 2. Client exists, check version
                try {
                    String remoteVersion = fetchRemoteVersion();
                    String localVersion = getLocalVersion();
                    
                    // Any textual difference triggers an update, not just a higher number; with no
                    // local version file the local value is "0", so any other remote string
                    // updates.
                    if (!remoteVersion.equals(localVersion)) {
                        System.out.println("New version found! (" + remoteVersion + ")");
                        needsUpdate = true;
                    }
                } catch (Exception e) {
                    // If the server is unreachable, the jar already installed is launched
                    // unchanged.
                    System.out.println("Could not check version server. Skipping version check.");
                }
            }

            // 3. Download (if needed)
            if (needsUpdate) {
                // On failure the previous jar, if present, stays in place and is still launched
                // below.
                if (downloadUpdate()) {
                    // Mark as updated
                    try { saveLocalVersion(fetchRemoteVersion()); } catch (IOException e) {}
                }
            }

            // 4. Launch the Game
            if (!localJar.exists()) throw new IOException("SlothLite is not installed.");
            System.out.println("Launching SlothLite...");
            
            // Determine Java Path (Windows vs others)
            String os = System.getProperty("os.name").toLowerCase();
            // The child uses the same Java installation as the launcher, found through java.home,
            // adding the .exe suffix on Windows.
            String javaExe = os.contains("win") ? "java.exe" : "java";
            String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + javaExe;
            
            ProcessBuilder pb = new ProcessBuilder(javaPath, "-jar", LOCAL_JAR);
            // The relative LOCAL_JAR path resolves against this directory, matching where the
            // launcher downloaded it.
            pb.directory(new File(System.getProperty("user.dir")));
            // start does not wait for the client, and its output is never read before the launcher
            // exits.
            pb.start();
            
            // Exit the launcher once the client is started
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            // Keeps the console open for five seconds after a failure so the stack trace can be
            // read.
            try { Thread.sleep(5000); } catch (InterruptedException ex) {}
        }
    }

    private static String fetchRemoteVersion() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream()));
        String version = in.readLine();
        in.close();
        // Only the first line counts; an empty response becomes "0", the same value
        // getLocalVersion returns.
        return version != null ? version.trim() : "0";
    }

    private static String getLocalVersion() {
        try {
            // Trimming removes a trailing newline so the equals check in main matches the remote
            // value.
            return new String(Files.readAllBytes(Paths.get(LOCAL_VER_FILE))).trim();
        } catch (IOException e) {
            return "0";
        }
    }

    private static void saveLocalVersion(String version) {
        try {
            Files.write(Paths.get(LOCAL_VER_FILE), version.getBytes());
        } catch (IOException e) {
            System.out.println("Failed to save local version file.");
        }
    }

    private static boolean downloadUpdate() {
        System.out.println("Downloading latest version...");
        try {
            URL url = new URL(CLIENT_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("CRITICAL ERROR: Web server returned code " + responseCode);
                return false;
            }

            try (InputStream in = connection.getInputStream()) {
                // Writing to a ".part" file first means a broken transfer never overwrites the
                // working jar.
                long length = Files.copy(in, Paths.get(LOCAL_JAR + ".part"), StandardCopyOption.REPLACE_EXISTING);
                // getContentLengthLong returns -1 when no length header is sent, so this check
                // passes then; with a header of 2000 and 1500 bytes copied it throws.
                if (connection.getContentLengthLong() > length) throw new IOException("incomplete file");
                // The old jar is replaced only after the full copy has completed.
                Files.move(Paths.get(LOCAL_JAR + ".part"), Paths.get(LOCAL_JAR), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Download complete!");
                return true;
            }
        } catch (Exception e) {
            System.out.println("Download failed: " + e.getMessage());
            return false;
        }
    }
}
