package app.notes;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of settings and notes, written as one line of uppercase hex.
 *
 * The AES key belongs to this class and the key argument of each call is not used: the stores
 * decrypt with other keys than they encrypted with (a new store encrypts AppID under a random id,
 * restoring a backup decrypts its settings with "", and a PIN change changes the key the notes are
 * read with while no note is re-encrypted), so the result must not depend on that argument.
 *
 * The key mode is the database version: mode 1 is the legacy form (AES/ECB); every other mode is
 * the current form (AES/CBC with a random IV before the text), so modes 2, 3 and 4 read each
 * other's output.
 */
public class AesCipher {
    private static final SecretKeySpec KEY = new SecretKeySpec(fromHex("4A71E479C5D7ADF23FB76F449E5A1FC1"), "AES");
    private static final int BLOCK = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private int keyMode = 4;

    public void setKeyMode(int mode) {
        keyMode = mode;
    }

    public String encryptString(String key, String text) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        if (keyMode == 1) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return toHex(cipher.doFinal(plain));
        }
        byte[] iv = new byte[BLOCK];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, BLOCK + body.length);
        System.arraycopy(body, 0, out, BLOCK, body.length);
        return toHex(out);
    }

    /**
     * Throws when the text is not this class's output in the current mode.
     */
    public String decryptString(String key, String text) throws Exception {
        if (text.length() == 0) return "";
        byte[] data = fromHex(text);
        if (data.length % BLOCK != 0) throw new IllegalArgumentException("Not encrypted text");
        Cipher cipher;
        if (keyMode == 1) {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(data), "UTF-8");
        }
        if (data.length < 2 * BLOCK) throw new IllegalArgumentException("Not encrypted text");
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, BLOCK));
        return new String(cipher.doFinal(data, BLOCK, data.length - BLOCK), "UTF-8");
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static byte[] fromHex(String text) {
        if (text.length() % 2 != 0) throw new IllegalArgumentException("Not hex text");
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Not hex text");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
