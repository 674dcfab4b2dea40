// Stand-in for the app's real servers, for tests and local runs only: every image is a small
// solid-colour PNG, its colour and size chosen by the kind of image the path names, its hue turned
// by the id the path ends with, so that two teams' crests differ.
package sdmserver;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {
    private Png() {
    }

    /** kind (a path fragment), width, height, colour */
    private static final Object[][] KINDS = {
            {"/countries/", 32, 32, 0x2e7d32},
            {"/competitions/", 64, 64, 0x6a1b9a},
            {"/teams/", 64, 64, 0x1565c0},
            {"/venues/", 120, 90, 0x795548},
            {"/broadcasters/", 32, 32, 0xef6c00},
            {"/players/", 64, 64, 0x00897b},
            {"/avatar/", 64, 64, 0x757575},
            {"/img/", 320, 50, 0xfbc02d},
            {"/sites/default/files/", 160, 90, 0xc62828},
    };

    static byte[] of(String path) {
        Matcher id = Pattern.compile("(\\d+)\\.\\w+$").matcher(path);
        for (Object[] k : KINDS)
            if (path.contains((String) k[0]))
                return solid((Integer) k[1], (Integer) k[2], id.find() ? turn((Integer) k[3], Long.parseLong(id.group(1))) : (Integer) k[3]);
        return solid(32, 32, 0xd81b60);
    }

    /** rgb with its hue turned by id times the golden ratio's fraction, so near ids differ widely */
    static int turn(int rgb, long id) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, null);
        return Color.HSBtoRGB((float) ((hsb[0] + id * 0.618034) % 1), hsb[1], hsb[2]) & 0xffffff;
    }

    static byte[] solid(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + 3 * width)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // colour type: RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4], crc = new byte[4], t = type.getBytes(StandardCharsets.US_ASCII);
        putInt(len, 0, data.length);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(data);
        putInt(crc, 0, (int) c.getValue());
        out.write(len, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(crc, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
