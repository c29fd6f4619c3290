/*
 * Compiles the screen text into the binary screens file in two passes. The first reads every line,
 * stripping '#' comments anywhere in the line, and collects the palette, key masks and screens,
 * with each widget turned into 14 attribute values by widget(). The second writes the header, then
 * each screen as a length-prefixed record, filling index gaps with invisible rects. A parse
 * failure on any line is rethrown naming the file and line number.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the screens file /42 from its plain text source, in the layout Widget.loadScreens reads:
 * int 0, palette count and colours, key-mask count and masks, screen count, then per screen its
 * byte size, widget count and for each widget 14 attribute shorts.
 *
 * Text: "palette RRGGBB ...", "keys mask ...", then "screen N" and one line per widget:
 * "index type token...". Types: rect text sprite cont timer list item. Tokens:
 * (x,y,w,h) a2..a5; vis, custom, L<n> (a6 bits 0, 2 and layer); p=parent; state=a1; fill, stroke;
 * rect style; text str=id or slot=runtime slot, font, align, col, valign, lh, sp; sprite sheet,
 * anim, cell (number or "anim" = 255), shift, dx, dy (state defaults to -1); cont range=a..b;
 * timer run, limit, next (defaults to -1); list children=a..b, items=a..b, hl, sel; item en,
 * hx, hy, sx, sy, label (en defaults to 1), and bindings U>i D>i L>i R>i (slots 8..11, item targets) and OK>screen
 * (slot 12); aN=v sets attribute N last. Indices not listed become invisible filler rects.
 */
public class ScreenWriter {
    /**
     * The position in this array is the type code, so rect is 2 and item is 8. Codes 0 and 1 have
     * no name and can't be chosen.
     */
    static final String[] TYPES = {null, null, "rect", "text", "sprite", "cont", "timer", "list", "item"};
    /**
     * A key letter's position here, 0..3, is its binding slot offset from attribute 8.
     */
    static final String KEYS = "UDLR";

    static void write(File source, File out) throws IOException {
        List<Integer> palette = new ArrayList<>();
        List<Integer> keys = new ArrayList<>();
        List<List<short[]>> screens = new ArrayList<>();
        List<short[]> widgets = null;
        BufferedReader in = new BufferedReader(new FileReader(source));
        String line;
        int number = 0;
        while ((line = in.readLine()) != null) {
            number++;
            int hash = line.indexOf('#');
            // A line that is blank or only a comment splits to a single empty word, which is
            // skipped.
            String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            try {
                if (t[0].equals("palette")) {
                    for (int i = 1; i < t.length; i++) {
                        palette.add(Integer.parseInt(t[i], 16));
                    }
                } else if (t[0].equals("keys")) {
                    for (int i = 1; i < t.length; i++) {
                        keys.add(Integer.parseInt(t[i]));
                    }
                } else if (t[0].equals("screen")) {
                    // Screens must be numbered 0, 1, 2 and so on with no gaps. A widget line
                    // before any screen line fails because widgets is still null, and that failure
                    // is reported with its line number.
                    if (Integer.parseInt(t[1]) != screens.size()) {
                        throw new IOException("screens out of order");
                    }
                    screens.add(widgets = new ArrayList<>());
                } else {
                    int index = Integer.parseInt(t[0]);
                    // The list is padded with nulls up to the index, so widgets can come in any
                    // order and unlisted indices become filler.
                    while (widgets.size() <= index) {
                        widgets.add(null);
                    }
                    if (widgets.get(index) != null) {
                        throw new IOException("widget " + index + " twice");
                    }
                    widgets.set(index, widget(t));
                }
            } catch (RuntimeException | IOException ex) {
                throw new IOException(source + ":" + number + ": " + ex.getMessage(), ex);
            }
        }
        in.close();

        DataOutputStream data = new DataOutputStream(new FileOutputStream(out));
        data.writeInt(0);
        // Counts are written as single bytes, so only their low 8 bits are kept. Colours and masks
        // are written as full ints.
        data.writeByte(palette.size());
        for (int colour : palette) {
            data.writeInt(colour);
        }
        data.writeByte(keys.size());
        for (int mask : keys) {
            data.writeInt(mask);
        }
        data.writeShort(screens.size());
        for (List<short[]> screen : screens) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(bytes);
            // The widget count is one byte, and 127 is the largest value it holds as a signed
            // byte.
            if (screen.size() > 127) {
                throw new IOException("more than 127 widgets on a screen");
            }
            record.writeByte(screen.size());
            for (short[] attributes : screen) {
                if (attributes == null) {
                    attributes = new short[14];
                    // Filler is type 2 with attribute 6 cleared, so its visible bit is off.
                    attributes[0] = 2;
                }
                record.writeByte(attributes.length);
                for (short value : attributes) {
                    record.writeShort(value);
                }
            }
            // Each screen's byte length goes ahead of it, so the whole screen can be skipped or
            // read as a block.
            data.writeShort(bytes.size());
            bytes.writeTo(data);
        }
        data.close();
    }

    /** Builds the 14 attributes of one widget line. */
    static short[] widget(String[] t) throws IOException {
        // Matching against a list that contains nulls still works, because the type word is never
        // null.
        int type = java.util.Arrays.asList(TYPES).indexOf(t[1]);
        if (type < 0) {
            throw new IOException("unknown type " + t[1]);
        }
        int[] a = new int[14];
        int parent = 0;
        int font = 0, align = 0, col = 0, valign = 0, lh = 10, sp = 1;
        int sheet = 0, anim = 0, cell = 0, shift = 0;
        int hl = 0, sel = 0;
        int[] raw = new int[14];
        boolean[] rawSet = new boolean[14];
        // These are the type defaults: a sprite's state is -1, an item is enabled, a timer's next
        // is 0xFF in the low byte, and an item's slots 8..12 are unbound (0xFFFF).
        a[1] = type == 4 ? -1 : 0;
        a[2] = type == 8 ? 1 : 0;
        a[3] = type == 6 ? 0xFF : 0;
        for (int s = 8; s <= 12 && type == 8; s++) {
            a[s] = 0xFFFF;
        }
        for (int i = 2; i < t.length; i++) {
            String tok = t[i];
            if (tok.startsWith("(")) {
                String[] v = tok.substring(1, tok.length() - 1).split(",");
                for (int k = 0; k < 4; k++) {
                    // A parenthesised token must contain no spaces. It gives x, y, w, h in
                    // attributes 2..5, and num accepts 0x hex in each.
                    a[2 + k] = num(v[k]);
                }
                continue;
            }
            if (tok.equals("vis") || tok.equals("hid") || tok.equals("custom") || tok.matches("L\\d")) {
                // The visibility flags are ORed into attribute 6: vis sets bit 0, custom sets bit
                // 2, hid adds nothing, and L<n> puts a single digit n in the high byte.
                a[6] |= tok.equals("vis") ? 1 : tok.equals("custom") ? 4 : tok.equals("hid") ? 0 : num(tok.substring(1)) << 8;
                continue;
            }
            int gt = tok.indexOf('>');
            if (gt == 1 && KEYS.indexOf(tok.charAt(0)) >= 0) {
                int k = KEYS.indexOf(tok.charAt(0));
                // The slot keeps its key index in the high byte and the target in the low byte.
                // For example, U>3 gives 3, and R>3 gives 3<<8|3 = 0x303.
                a[8 + k] = k << 8 | num(tok.substring(2)) & 0xFF;
                continue;
            }
            if (tok.startsWith("OK>")) {
                // OK>7 gives 4<<8|7 = 0x407. It replaces the whole of attribute 12, as dx does,
                // while slot only ORs in bit 0, so the later of these tokens decides the result.
                a[12] = 4 << 8 | num(tok.substring(3));
                continue;
            }
            int eq = tok.indexOf('=');
            if (eq < 0) {
                throw new IOException("bad token " + tok);
            }
            String key = tok.substring(0, eq);
            String val = tok.substring(eq + 1);
            // Values containing "..", "anim" or "none" are parsed later by range() or the cell
            // case, so here they count as 0.
            int v = val.contains("..") || val.equals("anim") || val.equals("none") ? 0 : num(val);
            switch (key) {
                case "p": parent = v; break;
                case "state": a[1] = v; break;
                case "fill": case "label": a[7] = v; break;
                case "stroke": a[8] = v; break;
                case "style": case "str": a[9] = v; break;
                case "slot": a[9] = v; a[12] |= 1; break;
                case "font": font = v; break;
                case "align": align = v; break;
                case "col": col = v; break;
                case "valign": valign = v; break;
                case "lh": lh = v; break;
                case "sp": sp = v; break;
                case "sheet": sheet = v; break;
                case "anim": anim = v; break;
                case "cell": cell = val.equals("anim") ? 255 : v; break;
                case "shift": shift = v; break;
                case "dy": a[11] = v; break;
                case "dx": a[12] = v; break;
                case "range": case "children": a[9] = range(val); break;
                case "items": a[10] = range(val); break;
                case "run": case "en": a[2] = v; break;
                // limit fills the high byte and next the low byte. For example, limit=3 with the
                // default next gives 0x03FF.
                case "limit": a[3] = a[3] & 0xFF | v << 8; break;
                case "next": a[3] = a[3] & 0xFF00 | v & 0xFF; break;
                case "hl": hl = v; break;
                case "sel": sel = v; break;
                // The item keys reuse attributes 3..6, so they overlap the (x,y,w,h) token and the
                // visibility flags, and whichever token comes later wins.
                case "hx": a[3] = v; break;
                case "hy": a[4] = v; break;
                case "sx": a[5] = v; break;
                case "sy": a[6] = v; break;
                default:
                    if (!key.matches("a\\d+")) {
                        throw new IOException("unknown key " + key);
                    }
                    // The raw values are applied after all packing below, so aN=v overrides its
                    // attribute whatever order the tokens came in. N must be 0..13.
                    raw[num(key.substring(1))] = v;
                    rawSet[num(key.substring(1))] = true;
            }
        }
        // The parent keeps only its low byte, above the type code.
        a[0] = (parent & 0xFF) << 8 | type;
        if (type == 3) {
            // For example, font 1, align 2, col 3 gives 0x1203, and the defaults lh 10 and sp 1
            // give 0x0A01.
            a[10] = font << 12 | align << 8 | col;
            a[11] = valign << 12 | lh << 8 | sp;
        } else if (type == 4) {
            a[9] = sheet << 8 | anim;
            a[10] = shift << 8 | cell;
        } else if (type == 7) {
            a[11] = hl << 8 | sel;
        }
        short[] out = new short[14];
        for (int k = 0; k < 14; k++) {
            // The short cast keeps the low 16 bits, so 0xFFFF is stored as -1.
            out[k] = (short) (rawSet[k] ? raw[k] : a[k]);
        }
        return out;
    }

    /** "first..last" as count << 8 | first. */
    static int range(String val) {
        if (val.equals("none")) {
            return 0;
        }
        String[] v = val.split("\\.\\.");
        int first = num(v[0]);
        // For example, "3..5" is 3 entries from 3, giving 3<<8|3 = 0x303.
        return (num(v[1]) - first + 1) << 8 | first;
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }
}
