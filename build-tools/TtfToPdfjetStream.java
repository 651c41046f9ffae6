/*
 * Converts a TrueType font file into the binary layout read by PDFjet's stream font loader. main
 * finds eight tables through table and reads per-glyph advance widths. It builds a 65536-entry
 * character-to-glyph map from the subtable chosen by format4Subtable and derives per-character
 * widths from the two. It then compresses the whole font with zlib and writes everything in a
 * fixed big-endian order, and that order of writes is the format itself.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.Deflater;

/**
 * Writes a TrueType font in the stream form that PDFjet 5.75 reads with
 * new Font(pdf, inputStream, Font.STREAM): name, metrics, widths by glyph and by character, the
 * character-to-glyph map (Basic Multilingual Plane, cmap format 4) and the zlib-compressed font
 * file. It made src/main/assets/DroidFonts/DroidSans.ttf.stream from DejaVuSans.ttf:
 *
 *   java build-tools/TtfToPdfjetStream.java /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf \
 *       src/main/assets/DroidFonts/DroidSans.ttf.stream
 */
public class TtfToPdfjetStream {

    public static void main(String[] args) throws Exception {
        byte[] ttf = Files.readAllBytes(Paths.get(args[0]));
        ByteBuffer buf = ByteBuffer.wrap(ttf);

        // Each lookup throws IllegalArgumentException when its table is absent, so a font lacking
        // any of these eight, OS/2 included, stops here.
        int head = table(buf, "head"), hhea = table(buf, "hhea"), hmtx = table(buf, "hmtx");
        int maxp = table(buf, "maxp"), cmap = table(buf, "cmap"), post = table(buf, "post");
        int os2 = table(buf, "OS/2"), name = table(buf, "name");

        int unitsPerEm = buf.getShort(head + 18) & 0xFFFF;
        int numGlyphs = buf.getShort(maxp + 4) & 0xFFFF;
        int numHMetrics = buf.getShort(hhea + 34) & 0xFFFF;
        int[] advanceWidth = new int[numGlyphs];
        for (int gid = 0; gid < numGlyphs; gid++) {
            // hmtx holds numHMetrics 4-byte pairs of advance and side bearing, and later glyphs
            // reuse the last advance. For example, with numHMetrics 3, gid 5 reads pair 2.
            advanceWidth[gid] = buf.getShort(hmtx + 4 * Math.min(gid, numHMetrics - 1)) & 0xFFFF;
        }

        int[] unicodeToGID = new int[0x10000];
        int sub = format4Subtable(buf, cmap);
        int segX2 = buf.getShort(sub + 6) & 0xFFFF;
        // After segCountX2 at offset 6 come the endCode array at 14, a 2-byte pad, then the
        // startCode, idDelta and idRangeOffset arrays, each segX2 bytes.
        int ends = sub + 14, starts = ends + segX2 + 2, deltas = starts + segX2, offsets = deltas + segX2;
        for (int seg = 0; seg < segX2 / 2; seg++) {
            int end = buf.getShort(ends + 2 * seg) & 0xFFFF;
            int start = buf.getShort(starts + 2 * seg) & 0xFFFF;
            int delta = buf.getShort(deltas + 2 * seg);
            int rangeOffset = buf.getShort(offsets + 2 * seg) & 0xFFFF;
            // The loop stops before 0xFFFF, so the closing segment adds nothing, and entry 0xFFFF,
            // like every uncovered character, stays glyph 0.
            for (int c = start; c <= end && c != 0xFFFF; c++) {
                int gid;
                if (rangeOffset == 0) {
                    // Delta is signed and the sum wraps at 16 bits: c 0x41 with delta -29 gives
                    // glyph 36.
                    gid = (c + delta) & 0xFFFF;
                } else {
                    // The range offset counts bytes from this segment's own idRangeOffset entry to
                    // the glyph id of start.
                    gid = buf.getShort(offsets + 2 * seg + rangeOffset + 2 * (c - start)) & 0xFFFF;
                    gid = gid == 0 ? 0 : (gid + delta) & 0xFFFF;
                }
                // Out-of-range glyph ids fall back to 0, so advanceWidth below is never indexed
                // past numGlyphs.
                unicodeToGID[c] = gid < numGlyphs ? gid : 0;
            }
        }
        int[] glyphWidth = new int[0x10000];
        for (int c = 0; c < glyphWidth.length; c++) {
            glyphWidth[c] = advanceWidth[unicodeToGID[c]];
        }

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(ttf);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        // deflate returns how many bytes it put into chunk, and the loop runs until all input is
        // compressed.
        while (!deflater.finished()) {
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            byte[] fontName = postScriptName(buf, name).getBytes(StandardCharsets.US_ASCII);
            out.writeByte(fontName.length);
            out.write(fontName);
            out.writeInt(unitsPerEm);
            out.writeInt(buf.getShort(head + 36)); // xMin
            out.writeInt(buf.getShort(head + 38)); // yMin
            out.writeInt(buf.getShort(head + 40)); // xMax
            out.writeInt(buf.getShort(head + 42)); // yMax
            out.writeInt(buf.getShort(hhea + 4));  // ascent
            out.writeInt(buf.getShort(hhea + 6));  // descent
            out.writeInt(32);                      // first character
            out.writeInt(0xFFFF);                  // last character
            // OS/2 tables of version 2 or later hold sCapHeight at offset 88; older ones use the
            // font's yMax.
            out.writeInt((buf.getShort(os2) & 0xFFFF) >= 2 ? buf.getShort(os2 + 88) : buf.getShort(head + 42)); // cap height
            out.writeInt(buf.getShort(post + 8));  // underline position
            out.writeInt(buf.getShort(post + 10)); // underline thickness
            // Three arrays follow, each an int count and then 16-bit values: the glyph advances,
            // then 65536 widths and 65536 glyph ids indexed by character.
            writeShorts(out, advanceWidth);
            writeShorts(out, glyphWidth);
            writeShorts(out, unicodeToGID);
            out.writeInt(ttf.length);
            out.writeInt(compressed.size());
            compressed.writeTo(out);
        }
    }

    private static void writeShorts(DataOutputStream out, int[] values) throws Exception {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    private static int table(ByteBuffer buf, String tag) {
        // The table directory starts at offset 12 with 16-byte records of tag, checksum, offset
        // from file start and length. The record count is at offset 4.
        int count = buf.getShort(4) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int entry = 12 + 16 * i;
            byte[] t = new byte[4];
            for (int k = 0; k < 4; k++) {
                t[k] = buf.get(entry + k);
            }
            if (new String(t, StandardCharsets.US_ASCII).equals(tag)) {
                return buf.getInt(entry + 8);
            }
        }
        throw new IllegalArgumentException("no " + tag + " table");
    }

    /** The Unicode BMP subtable: platform 3 encoding 1, or platform 0. */
    private static int format4Subtable(ByteBuffer buf, int cmap) {
        int count = buf.getShort(cmap + 2) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int platform = buf.getShort(cmap + 4 + 8 * i), encoding = buf.getShort(cmap + 6 + 8 * i);
            // Encoding records are 8 bytes each from cmap+4, with subtable offsets counted from
            // the start of cmap. The first matching format 4 record wins.
            int sub = cmap + buf.getInt(cmap + 8 + 8 * i);
            if ((platform == 3 && encoding == 1 || platform == 0) && buf.getShort(sub) == 4) {
                return sub;
            }
        }
        throw new IllegalArgumentException("no format 4 cmap");
    }

    /** Name id 6 (PostScript name), Windows Unicode or Macintosh Roman record. */
    private static String postScriptName(ByteBuffer buf, int name) {
        // 12-byte records start at name+6 and hold platform, encoding, language, nameID, length
        // and offset. String offsets count from the storage area given at name+4.
        int count = buf.getShort(name + 2) & 0xFFFF, strings = name + (buf.getShort(name + 4) & 0xFFFF);
        for (int i = 0; i < count; i++) {
            int rec = name + 6 + 12 * i;
            int platform = buf.getShort(rec), nameId = buf.getShort(rec + 6);
            int length = buf.getShort(rec + 8) & 0xFFFF, offset = buf.getShort(rec + 10) & 0xFFFF;
            if (nameId == 6) {
                byte[] raw = new byte[length];
                for (int k = 0; k < length; k++) {
                    raw[k] = buf.get(strings + offset + k);
                }
                // The first nameID 6 record is used whatever its platform. Characters outside
                // ASCII become '?' when main encodes the name.
                return platform == 3 || platform == 0 ? new String(raw, StandardCharsets.UTF_16BE) : new String(raw, StandardCharsets.ISO_8859_1);
            }
        }
        return "EmbeddedFont";
    }
}
