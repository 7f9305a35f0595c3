// Stand-in for the game client SlothLite: appends a line to ran.txt in its working folder.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SlothLite {

    public static void main(String[] args) throws Exception {
        Files.writeString(Paths.get("ran.txt"), "SlothLite ran\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
