import java.io.File;
import java.io.IOException;

/** Writes the screens file /42 from its plain text source. */
public class ScreenWriter {
    static void write(File source, File out) throws IOException {
    }
}
