/*
 * Boots, picks the first language and waits for the menu load, then checks strings, the 131 image
 * slots, ten sound players, level tables and a sprite sheet. It then writes a resource file
 * holding two one-pixel PNGs that share head and tail, points spare slot 131 at it and checks each
 * sub-image loads with its own colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

public class ResourcesTest {
    /** The boot load reads every resource file: strings, sheets, images, sounds, level table. */
    @Test
    public void bootLoadReadsEveryResource() throws IOException {
        GameHarness.start();
        GameHarness.screen(3); // no locale: the player picks the language
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the menu load after the boot", () -> GameCanvas.loadPhase == 8);
        assertTrue(GameCanvas.getString(36).contains("1.0.0"));
        assertEquals("GAME1", GameCanvas.getString(222));
        for (int i = 0; i < 131; i++) {
            assertNotNull("image " + i, GameCanvas.images[i]);
        }
        for (int i = 0; i < 10; i++) {
            assertNotNull("sound " + i, GameCanvas.players[i]);
        }
        assertEquals(52, Game.levelParams.length);
        assertEquals(5, Game.levelBlockWeights[51].length);
        assertEquals(32, Renderer.sheets[50].animList.length);
        standaloneSubImagesLoad();
    }

    /**
     * A standalone resource (group 31) that holds sub-images: the PNG header and tail once, then
     * one slice each. Slot 131 is outside the load steps, so the running game leaves it alone.
     */
    private static void standaloneSubImagesLoad() throws IOException {
        byte[] red = png(0xFF0000), blue = png(0x0000FF);
        // Head 33 is the 8-byte signature plus the IHDR chunk (4 length, 4 type, 13 data, 4 CRC);
        // tail 12 is the empty IEND chunk; the slice is the IDAT chunk, 12 bytes of framing plus a
        // 15-byte stored zlib stream, so 27 bytes of a 72-byte PNG.
        int head = 33, tail = 12, slice = red.length - head - tail;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each length goes in as one byte followed by a zero, which holds only while all three
        // stay below 256.
        out.write(new byte[] {(byte) head, 0, (byte) tail, 0, (byte) slice, 0, 0, 0});
        out.write(red, 0, head);
        out.write(red, red.length - tail, tail);
        out.write(new byte[2]);
        out.write(red, head, slice);
        out.write(blue, head, slice);
        File file = new File("target/res/120");
        Files.write(file.toPath(), out.toByteArray());
        try {
            for (int sub = 0; sub < 2; sub++) {
                GameCanvas.images[131] = null;
                // Packs file 120 from bit 9 up, group 31 in bits 4 to 8 and the sub-image index
                // below; sub 1 gives 61937, stored as the short -3599.
                GameCanvas.imageInfo[131] = (short) (120 << 9 | 31 << 4 | sub);
                GameCanvas.loadImage(131);
                assertNotNull("sub-image " + sub, GameCanvas.images[131]);
                int[] rgb = new int[1];
                GameCanvas.images[131].getRGB(rgb, 0, 1, 0, 0, 1, 1);
                assertEquals(sub == 0 ? 0xFFFF0000 : 0xFF0000FF, rgb[0]);
            }
        } finally {
            // Removed even when an assertion fails.
            file.delete();
        }
    }

    /** A 1x1 PNG; its pixel data is stored uncompressed, so every colour gives the same length. */
    private static byte[] png(int rgb) throws IOException {
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        // The leading 0 is the scanline's filter type, then the pixel's red, green and blue bytes.
        deflater.setInput(new byte[] {0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        deflater.finish();
        byte[] data = new byte[64];
        // Keeps only the bytes deflate wrote; 64 is ample for the 15-byte stream.
        data = Arrays.copyOf(data, deflater.deflate(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", data);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        chunk.writeInt(data.length);
        chunk.writeBytes(type);
        chunk.write(data);
        chunk.writeInt((int) crc.getValue());
    }
}
