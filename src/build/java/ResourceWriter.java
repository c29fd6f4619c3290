/*
 * Turns the plain-text sources in one directory into binary resource files named by number in
 * another. main calls one writer per resource, and each reads its source through lines() and
 * words() and lays the values out with DataOutputStream, so every short and int is big-endian.
 * Several writers share pack(), which puts an entry count and cumulative end offsets ahead of the
 * concatenated entries. The screens file is produced by ScreenWriter. Each writer depends only on
 * its own source, so their order in main has no effect on the output.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's binary resource files into the jar's class directory from the plain text
 * data in src/build/res, in the layouts the game reads. Run by the build; not shipped.
 */
public class ResourceWriter {
    public static void main(String[] args) throws Exception {
        // args[0] is the source directory and args[1] the output directory, which is created with
        // any missing parents before the first write.
        File res = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        writeStrings(new File(res, "strings.txt"), new File(out, "1"));
        writeSounds(new File(res, "sounds.txt"), out);
        writeSheets(new File(res, "sheets.txt"), new File(out, "9"));
        writeImages(new File(res, "images.txt"), out);
        writeData(new File(res, "data.txt"), new File(out, "39"));
        ScreenWriter.write(new File(res, "screens.txt"), new File(out, "42"));
        writeLevels(new File(res, "levels.txt"), new File(out, "43"));
    }

    /** The lines of a text file, without blank lines and '#' comments. */
    static List<String> lines(File file) throws IOException {
        // Only a '#' in the first column marks a comment, so an indented '#' line is kept, as is
        // the leading whitespace that writeData uses to spot continuation lines.
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static String[] words(String line) {
        // Trimming first stops a leading space from producing an empty first word.
        return line.trim().split("\\s+");
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A package: entry count, the cumulative end offset of each entry, then the entries. */
    static byte[] pack(List<byte[]> entries) throws IOException {
        // writeShort keeps only the low 16 bits, so the count and every cumulative end must stay
        // below 65536. For example, entries of 3 and 5 bytes give 00 02, 00 03, 00 08 and then the
        // 8 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        int end = 0;
        for (byte[] entry : entries) {
            end += entry.length;
            out.writeShort(end);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    /** /1: six language entries, each 239 text offsets (the last is the length) and the text. */
    static void writeStrings(File source, File file) throws IOException {
        // Every index 0..237 must appear in the source, because an unset slot stays null and
        // getBytes fails on it.
        String[] strings = new String[238];
        for (String line : lines(source)) {
            // A line is "<index> <text>", split only at the first space so the text keeps its own
            // spaces. A bare index gives an empty string.
            String[] parts = line.split(" ", 2);
            strings[Integer.parseInt(parts[0])] = parts.length > 1 ? parts[1] : "";
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(entry);
        for (String string : strings) {
            // Each offset is the text length so far, so string i spans offset i up to offset i+1.
            // The extra offset written after the loop closes the last string.
            offsets.writeShort(text.size());
            text.write(string.getBytes(StandardCharsets.ISO_8859_1));
        }
        offsets.writeShort(text.size());
        text.writeTo(entry);
        List<byte[]> languages = new ArrayList<>();
        // All six language entries are byte-for-byte the same table.
        for (int i = 0; i < 6; i++) {
            languages.add(entry.toByteArray());
        }
        write(file, pack(languages));
    }

    /** /2 as a package of sounds 0..9, and the plain MIDI files /3../8. */
    static void writeSounds(File source, File dir) throws IOException {
        Map<String, byte[]> midi = new HashMap<>();
        for (String line : lines(source)) {
            String[] w = words(line);
            // "midi <name> <hex bytes...>" defines a named byte sequence. A name has to be defined
            // on an earlier line than any package or file line that uses it, or the lookup gives
            // null.
            if (w[0].equals("midi")) {
                byte[] bytes = new byte[w.length - 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(w[i + 2], 16);
                }
                midi.put(w[1], bytes);
            } else if (w[0].equals("package")) {
                List<byte[]> entries = new ArrayList<>();
                for (int i = 2; i < w.length; i++) {
                    entries.add(midi.get(w[i]));
                }
                write(new File(dir, w[1]), pack(entries));
            } else {
                write(new File(dir, w[1]), midi.get(w[2]));
            }
        }
    }

    /** /9: the 51 sprite sheets in id order, each group of identical sheets written per id. */
    static void writeSheets(File source, File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> lines = lines(source);
        for (int i = 0; i < lines.size();) {
            // A group starts with "sheets <first>-<last>", and even a single id needs both ends,
            // such as "4-4". The inner loop then reads lines up to the next "sheets" line.
            String[] range = words(lines.get(i++))[1].split("-");
            List<String> palette = new ArrayList<>();
            List<String[]> glyphs = new ArrayList<>();
            String[] frames = null;
            String[] anims = null;
            for (; i < lines.size() && !lines.get(i).startsWith("sheets"); i++) {
                String[] w = words(lines.get(i));
                if (w[0].equals("palette")) {
                    for (int k = 1; k < w.length; k++) {
                        palette.add(w[k]);
                    }
                } else if (w[0].equals("glyph")) {
                    glyphs.add(w);
                } else if (w[0].equals("frames")) {
                    frames = w;
                } else {
                    anims = w;
                }
            }
            ByteArrayOutputStream sheet = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(sheet);
            // Each sheet starts with three zero bytes ahead of the palette count.
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(palette.size());
            for (String colour : palette) {
                // Colours are hex RRGGBB, written as three bytes with the high bits dropped by
                // writeByte.
                int rgb = Integer.parseInt(colour, 16);
                out.writeByte(rgb >> 16);
                out.writeByte(rgb >> 8);
                out.writeByte(rgb);
            }
            out.writeByte(glyphs.size());
            for (String[] glyph : glyphs) {
                // Each glyph line contributes exactly five byte values, taken from the words after
                // "glyph".
                for (int k = 1; k <= 5; k++) {
                    out.writeByte(Integer.parseInt(glyph[k]));
                }
            }
            out.writeByte(Integer.parseInt(frames[1]));
            for (int f = 0; f < Integer.parseInt(frames[1]); f++) {
                // Every frame repeats the same parts from the frames line, counting one part per
                // four values. For example, "frames 2 0 0 8 8" writes count 2, then twice the part
                // count 1 followed by 0 0 8 8.
                out.writeByte((frames.length - 2) / 4);
                for (int k = 2; k < frames.length; k++) {
                    out.writeByte(Integer.parseInt(frames[k]));
                }
            }
            out.writeByte(Integer.parseInt(anims[1]));
            for (int a = 0; a < Integer.parseInt(anims[1]); a++) {
                // Each of the anims[1] animations is written as a 1 followed by the same two
                // values, anims[2] and anims[3].
                out.writeByte(1);
                out.writeByte(Integer.parseInt(anims[2]));
                out.writeByte(Integer.parseInt(anims[3]));
            }
            // The finished sheet is copied once per id in the range, so "sheets 3-5" puts three
            // identical copies in a row.
            for (int id = Integer.parseInt(range[0]); id <= Integer.parseInt(range[1]); id++) {
                sheet.writeTo(bytes);
            }
        }
        write(file, bytes.toByteArray());
    }

    /** /22: 131 entries of location, flags and kind; and the blank PNGs they name. */
    static void writeImages(File source, File dir) throws IOException {
        // The table holds 131 records of 5 bytes each. Ids missing from the source stay all zero.
        byte[] table = new byte[655];
        for (String line : lines(source)) {
            String[] w = words(line);
            if (w[0].equals("images")) {
                String[] range = w[1].split("-");
                // The three fields pack into 16 bits as a<<9 | b<<4 | c. For example, 2 3 5 gives
                // 1024+48+5 = 1077, written as 0x04 0x35. The fields overlap unless b stays below
                // 32 and c below 16.
                int location = Integer.parseInt(w[2]) << 9 | Integer.parseInt(w[3]) << 4 | Integer.parseInt(w[4]);
                int flags = Integer.parseInt(w[5], 16);
                for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
                    table[i * 5] = (byte) (location >> 8);
                    table[i * 5 + 1] = (byte) location;
                    table[i * 5 + 2] = (byte) (flags >> 8);
                    table[i * 5 + 3] = (byte) flags;
                    table[i * 5 + 4] = (byte) Integer.parseInt(w[6]);
                }
            } else {
                write(new File(dir, w[1]), png(Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            }
        }
        write(new File(dir, "22"), table);
    }

    /** A fully transparent RGBA PNG: every row is filter 0 and zero pixels. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The 8-byte PNG signature required by the standard.
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        // Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace all 0.
        ihdr.write(new byte[] {8, 6, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            // Each row is one filter byte plus 4 bytes per pixel, so a 2x1 image deflates 9 zero
            // bytes. Closing the stream finishes the zlib data before pixels is read.
            deflate.write(new byte[height * (1 + width * 4)]);
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // As PNG requires, the CRC covers the type and the data but not the length.
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** /39: the blocks in file order, each padded with zeros to its count. */
    static void writeData(File source, File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> lines = lines(source);
        for (int i = 0; i < lines.size();) {
            // A block header is "<name> <bytes|shorts|anything else for ints> <count>
            // <values...>". Its values continue on following lines that begin with a space, which
            // lines() keeps untrimmed.
            String[] w = words(lines.get(i++));
            List<String> values = new ArrayList<>();
            for (int k = 3; k < w.length; k++) {
                values.add(w[k]);
            }
            for (; i < lines.size() && lines.get(i).startsWith(" "); i++) {
                for (String value : words(lines.get(i))) {
                    values.add(value);
                }
            }
            int count = Integer.parseInt(w[2]);
            // Too many values is an error, while too few are padded with zeros. For example, "x
            // shorts 4 1 2" followed by " 3" writes 1 2 3 0 as 8 bytes.
            if (values.size() > count) {
                throw new IOException(w[0] + ": more than " + count + " values");
            }
            for (int k = 0; k < count; k++) {
                int value = k < values.size() ? Integer.parseInt(values.get(k)) : 0;
                if (w[1].equals("bytes")) {
                    out.writeByte(value);
                } else if (w[1].equals("shorts")) {
                    out.writeShort(value);
                } else {
                    out.writeInt(value);
                }
            }
        }
        write(file, bytes.toByteArray());
    }

    /** /43: the record count, cumulative record end offsets, then one record per table row. */
    static void writeLevels(File source, File file) throws IOException {
        // The order in which GameCanvas.loadTable reads the 20 params of a record.
        int[] order = {1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19};
        List<String> lines = lines(source);
        // The first line names the columns. Each later line is one level, with its values in the
        // same column order.
        String[] columns = words(lines.get(0));
        List<byte[]> records = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] w = words(line);
            short[] info = new short[20];
            byte[] header = new byte[7];
            int id = 0;
            String[] blocks = new String[0];
            for (int c = 0; c < columns.length; c++) {
                if (columns[c].equals("level")) {
                    id = Integer.parseInt(w[c]);
                } else if (columns[c].equals("hint")) {
                    String[] hint = w[c].split(":");
                    // "a:b" packs as a<<13 | b. For example, 1:5 gives 8192+5 = 8197.
                    info[13] = (short) (Integer.parseInt(hint[0]) << 13 | Integer.parseInt(hint[1]));
                } else if (columns[c].equals("tile")) {
                    header[1] = Byte.parseByte(w[c]);
                } else if (columns[c].equals("bar")) {
                    header[5] = Byte.parseByte(w[c]);
                } else if (columns[c].equals("blocks")) {
                    blocks = w[c].split(",");
                } else {
                    // Any other column name is one character followed by a param index, so "p7"
                    // fills info[7].
                    info[Integer.parseInt(columns[c].substring(1))] = Short.parseShort(w[c]);
                }
            }
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(record);
            // Header bytes 2..5 come first. Only byte 5, the bar, is ever set, and bytes 0 and 1
            // are written further on.
            out.write(header, 2, 4);
            for (int k : order) {
                out.writeShort(info[k]);
            }
            out.writeByte(header[0]);
            out.writeShort(id);
            out.writeByte(header[1]);
            // A row without a blocks column writes a count of 0. Otherwise each "type:weight" pair
            // becomes two bytes.
            out.writeByte(blocks.length);
            for (String block : blocks) {
                String[] pair = block.split(":");
                out.writeByte(Integer.parseInt(pair[0]));
                out.writeByte(Integer.parseInt(pair[1]));
            }
            records.add(record.toByteArray());
        }
        write(file, pack(records));
    }
}
