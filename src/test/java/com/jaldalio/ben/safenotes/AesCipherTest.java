package com.jaldalio.ben.safenotes;

import org.junit.Test;

import app.notes.AesCipher;

import static org.junit.Assert.*;

public class AesCipherTest {
    private static final String TEXT = "Grüße, €5 | line one\nline two";

    private static AesCipher cipher(int mode) {
        AesCipher cipher = new AesCipher();
        if (mode > 0) cipher.setKeyMode(mode);
        return cipher;
    }

    /** Every mode and the default give back the text, as one line of uppercase hex, whatever key decrypts it. */
    @Test
    public void roundTripsDoNotDependOnTheKey() throws Exception {
        for (int mode : new int[]{0, 1, 2, 3, 4}) {
            String encrypted = cipher(mode).encryptString("key A", TEXT);
            assertTrue(encrypted, encrypted.matches("[0-9A-F]+"));
            assertEquals(TEXT, cipher(mode).decryptString("key B", encrypted));
            assertFalse(cipher(mode).encryptString("", "").isEmpty());
            assertEquals("", cipher(mode).decryptString("", cipher(mode).encryptString("", "")));
            assertEquals("", cipher(mode).decryptString("any", ""));
        }
    }

    /** Modes 2, 3, 4 and the default read each other's output. */
    @Test
    public void currentModesReadEachOther() throws Exception {
        for (int from : new int[]{0, 2, 3, 4}) {
            String encrypted = cipher(from).encryptString("", TEXT);
            for (int to : new int[]{0, 2, 3, 4}) assertEquals(TEXT, cipher(to).decryptString("", encrypted));
        }
    }

    /** The legacy form repeats for the same text and is not read as the current form, nor the other way round. */
    @Test
    public void legacyFormIsApartFromTheCurrentForm() throws Exception {
        assertEquals(cipher(1).encryptString("", TEXT), cipher(1).encryptString("", TEXT));
        assertNotEquals(cipher(4).encryptString("", TEXT), cipher(4).encryptString("", TEXT));
        for (String text : new String[]{"1234", TEXT}) {
            for (int i = 0; i < 20; i++) {
                assertNotEquals(text, readOrNull(cipher(4), cipher(1).encryptString("", text)));
                assertNotEquals(text, readOrNull(cipher(1), cipher(4).encryptString("", text)));
            }
        }
    }

    /** Plain or foreign text is refused in both forms. */
    @Test
    public void foreignTextThrows() {
        for (int mode : new int[]{1, 4}) {
            for (String text : new String[]{"My note title", "My note titles", "ABC", "0123456789ABCDEF0123456789ABCDEF",
                    "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEF0"}) {
                try {
                    cipher(mode).decryptString("", text);
                    fail("mode " + mode + " read " + text);
                } catch (Exception expected) {
                }
            }
        }
    }

    private static String readOrNull(AesCipher cipher, String text) {
        try {
            return cipher.decryptString("", text);
        } catch (Exception e) {
            return null;
        }
    }
}
