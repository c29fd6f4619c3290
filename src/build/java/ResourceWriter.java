import java.io.File;

/**
 * Writes the game's binary resource files into the jar's class directory from the plain text
 * data in src/build/res. Run by the build; not shipped.
 */
public class ResourceWriter {
    public static void main(String[] args) throws Exception {
        File res = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        ScreenWriter.write(new File(res, "screens.txt"), new File(out, "42"));
    }
}
