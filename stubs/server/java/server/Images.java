// Part of the replacement server (see Main): the pictures it makes itself, as PNG on the JDK alone.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A solid placeholder for each seeded picture, and the volunteer's QR code (vdimencode), a QR code
 * symbol (byte mode, error correction level L, versions 1-5, mask 0) that the app's scanner reads
 * back as dimencodestr.
 */
public final class Images {
    private Images() {}

    public static byte[] solidPng(int w, int h, int rgb) {
        byte[] rows = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            rows[p++] = 0;
            for (int x = 0; x < w; x++) {
                rows[p++] = (byte) (rgb >> 16);
                rows[p++] = (byte) (rgb >> 8);
                rows[p++] = (byte) rgb;
            }
        }
        return png(w, h, 2, rows);
    }

    /** A QR code of text, 8 pixels a module with a 4-module quiet zone, black on white. */
    public static byte[] qrPng(String text) {
        boolean[][] m = qr(text.getBytes(StandardCharsets.UTF_8));
        int scale = 8, quiet = 4, size = (m.length + 2 * quiet) * scale;
        byte[] rows = new byte[size * (1 + size)];
        for (int y = 0, p = 0; y < size; y++) {
            rows[p++] = 0;
            for (int x = 0; x < size; x++) {
                int my = y / scale - quiet, mx = x / scale - quiet;
                boolean dark = my >= 0 && mx >= 0 && my < m.length && mx < m.length && m[my][mx];
                rows[p++] = (byte) (dark ? 0 : 255);
            }
        }
        return png(size, size, 0, rows);
    }

    private static byte[] png(int w, int h, int colorType, byte[] rows) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, (byte) colorType, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream def = new DeflaterOutputStream(z)) { def.write(rows); }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- QR code

    private static final int[] TOTAL = {0, 26, 44, 70, 100, 134};
    private static final int[] EC_L = {0, 7, 10, 15, 20, 26};

    static boolean[][] qr(byte[] text) {
        int ver = 1;
        while (ver < 5 && (TOTAL[ver] - EC_L[ver]) * 8 < 12 + text.length * 8) ver++;
        int dataLen = TOTAL[ver] - EC_L[ver];
        if (dataLen * 8 < 12 + text.length * 8) throw new IllegalArgumentException("text too long for a QR code here");
        // data codewords: byte mode, 8-bit count, the bytes, terminator, pad bytes
        byte[] data = new byte[dataLen];
        int bit = 0;
        bit = put(data, bit, 0b0100, 4);
        bit = put(data, bit, text.length, 8);
        for (byte b : text) bit = put(data, bit, b & 0xff, 8);
        bit = Math.min(bit + 4, dataLen * 8);
        for (int k = (bit + 7) / 8, pad = 0xec; k < dataLen; k++, pad ^= 0xec ^ 0x11) data[k] = (byte) pad;
        byte[] ec = reedSolomon(data, EC_L[ver]);
        byte[] all = new byte[TOTAL[ver]];
        System.arraycopy(data, 0, all, 0, dataLen);
        System.arraycopy(ec, 0, all, dataLen, ec.length);

        int n = 17 + 4 * ver;
        boolean[][] m = new boolean[n][n], fn = new boolean[n][n];
        for (int k = 0; k < n; k++) {
            set(m, fn, 6, k, k % 2 == 0);
            set(m, fn, k, 6, k % 2 == 0);
        }
        finder(m, fn, 3, 3);
        finder(m, fn, n - 4, 3);
        finder(m, fn, 3, n - 4);
        if (ver > 1) {
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    set(m, fn, n - 7 + dy, n - 7 + dx, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        }
        format(m, fn, n);
        // data in two-column strips from the bottom right, zigzagging up and down, skipping column 6
        int i = 0;
        for (int right = n - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            boolean up = ((right + 1) & 2) == 0;
            for (int v = 0; v < n; v++) {
                int y = up ? n - 1 - v : v;
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    if (fn[y][x]) continue;
                    if (i < all.length * 8) m[y][x] = ((all[i >> 3] >> (7 - (i & 7))) & 1) != 0;
                    i++;
                    m[y][x] ^= (x + y) % 2 == 0; // mask 0
                }
            }
        }
        return m;
    }

    private static int put(byte[] buf, int bit, int value, int len) {
        for (int k = len - 1; k >= 0; k--, bit++) {
            if (((value >> k) & 1) != 0) buf[bit >> 3] |= (byte) (0x80 >> (bit & 7));
        }
        return bit;
    }

    private static void set(boolean[][] m, boolean[][] fn, int y, int x, boolean dark) {
        m[y][x] = dark;
        fn[y][x] = true;
    }

    private static void finder(boolean[][] m, boolean[][] fn, int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx, y = cy + dy, d = Math.max(Math.abs(dx), Math.abs(dy));
                if (x >= 0 && y >= 0 && x < m.length && y < m.length) set(m, fn, y, x, d != 2 && d != 4);
            }
        }
    }

    /** Format information for level L (01) and mask 0, with its BCH code, in both copies. */
    private static void format(boolean[][] m, boolean[][] fn, int n) {
        int data = 0b01 << 3;
        int rem = data;
        for (int k = 0; k < 10; k++) rem = (rem << 1) ^ ((rem >> 9) * 0x537);
        int bits = ((data << 10) | rem) ^ 0x5412;
        for (int k = 0; k < 15; k++) {
            boolean b = ((bits >> k) & 1) != 0;
            if (k < 6) set(m, fn, k, 8, b);
            else if (k < 8) set(m, fn, k + 1, 8, b);
            else if (k == 8) set(m, fn, 8, 7, b);
            else set(m, fn, 8, 14 - k, b);
            if (k < 8) set(m, fn, 8, n - 1 - k, b);
            else set(m, fn, n - 15 + k, 8, b);
        }
        set(m, fn, n - 8, 8, true);
    }

    private static byte[] reedSolomon(byte[] data, int degree) {
        int[] gen = new int[degree];
        gen[degree - 1] = 1;
        int root = 1;
        for (int k = 0; k < degree; k++) {
            for (int j = 0; j < degree; j++) {
                gen[j] = mul(gen[j], root);
                if (j + 1 < degree) gen[j] ^= gen[j + 1];
            }
            root = mul(root, 2);
        }
        int[] r = new int[degree];
        for (byte b : data) {
            int f = (b & 0xff) ^ r[0];
            System.arraycopy(r, 1, r, 0, degree - 1);
            r[degree - 1] = 0;
            for (int j = 0; j < degree; j++) r[j] ^= mul(gen[j], f);
        }
        byte[] out = new byte[degree];
        for (int j = 0; j < degree; j++) out[j] = (byte) r[j];
        return out;
    }

    private static int mul(int x, int y) {
        int z = 0;
        for (int k = 7; k >= 0; k--) {
            z = (z << 1) ^ ((z >> 7) * 0x11d);
            z ^= ((y >> k) & 1) * x;
        }
        return z;
    }
}
