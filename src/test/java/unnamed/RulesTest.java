/*
 * Tests the rules under the screens directly: saving and loading a Section, SettingEntry byte
 * form, PKCS7 padding, encryption with the password key, text wrapping and reading strings from
 * language data. The crypto and wrapping tests start the MIDlet first, and the language test swaps
 * the static langData and restores it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends PhoneTest {
    /**
     * Saves and loads a Section through in-memory streams, so the round trip needs no files.
     */
    static byte[] save(Section section) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        section.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static Section load(byte[] bytes) {
        return Section.load(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void sectionRoundTripSkipsEntriesThatCannotBeStored() {
        // The type 3 entry is dropped, while the type 5 entry with an empty name and value is
        // kept, leaving 2 of 3.
        Section section = new Section("Bank \u00e9", null);
        section.addItem(new SettingEntry("PIN", "1234", null, 0, -1L));
        section.addItem(new SettingEntry("Photo", "x", null, 3, -1L));
        section.addItem(new SettingEntry("", "", null, 5, -1L));
        Section loaded = load(save(section));
        assertEquals("Bank \u00e9", loaded.title);
        assertNull(loaded.icon);
        assertEquals(2, loaded.items.size());
        SettingEntry pin = (SettingEntry) loaded.items.elementAt(0);
        assertEquals("PIN", pin.name);
        assertEquals("1234", pin.value);
        assertEquals(5, ((SettingEntry) loaded.items.elementAt(1)).type);
    }

    @Test
    public void sectionFromAShortStreamKeepsWhatWasRead() {
        Section section = new Section("Mail", null);
        section.addItem(new SettingEntry("User", "jane", null, 0, -1L));
        byte[] bytes = save(section);
        // Cutting the bytes after 12 still yields the title but no entries.
        Section titleOnly = load(Arrays.copyOf(bytes, 4 + 8));
        assertEquals("Mail", titleOnly.title);
        assertEquals(0, titleOnly.items.size());
        // A null stream gives a null Section rather than an exception.
        assertNull(Section.load(null));
    }

    @Test
    public void settingEntryBytesRoundTripAndRefuseOtherTypes() {
        SettingEntry entry = new SettingEntry("Ab", "", null, 4, -1L);
        byte[] bytes = entry.toBytes();
        // A name of "Ab", an empty value and type 4 make 16 bytes.
        assertEquals(16, bytes.length);
        SettingEntry back = SettingEntry.fromBytes(bytes);
        assertEquals("Ab", back.name);
        assertEquals("", back.value);
        assertEquals(4, back.type);
        assertEquals("x\u20ac", SettingEntry.fromBytes(new SettingEntry("n", "x\u20ac", null, 1, -1L).toBytes()).value);
        assertNull(new SettingEntry("n", "v", null, 3, -1L).toBytes());
        byte[] typeThree = new SettingEntry("n", "v", null, 0, -1L).toBytes();
        // Overwriting byte 3 with 3 must be refused like a type 3 entry.
        typeThree[3] = 3;
        assertNull(SettingEntry.fromBytes(typeThree));
        byte[] none = new SettingEntry("n", "v", null, -1, -1L).toBytes();
        assertNull(none);
        // Setting the first four bytes to -1 must also be refused.
        Arrays.fill(typeThree, 0, 4, (byte) -1);
        assertNull(SettingEntry.fromBytes(typeThree));
    }

    @Test
    public void pkcs7PadsAndFindsThePadOrRefusesACorruptOne() throws Exception {
        PKCS7Padding padding = new PKCS7Padding();
        byte[] block = new byte[16];
        // From offset 13 in a 16-byte block, three pad bytes of value 3 fill indexes 13 to 15.
        assertEquals(3, padding.addPadding(block, 13));
        assertEquals(3, block[13]);
        assertEquals(3, block[15]);
        assertEquals(3, padding.padCount(block));
        // Pad bytes must all equal the count: 2 among the 3s, an all-zero block and a last byte of
        // 17, which is over the block length of 16, are each corrupt.
        block[13] = 2;
        assertCorrupt(padding, block);
        byte[] zero = new byte[16];
        assertCorrupt(padding, zero);
        zero[15] = 17;
        assertCorrupt(padding, zero);
        byte[] full = new byte[16];
        // Padding from offset 0 fills the whole block with 16.
        assertEquals(16, padding.addPadding(full, 0));
        assertEquals(16, padding.padCount(full));
    }

    /**
     * padCount must throw InvalidCipherTextException with this exact message.
     */
    static void assertCorrupt(PKCS7Padding padding, byte[] block) {
        try {
            padding.padCount(block);
            fail("corrupt pad accepted");
        } catch (InvalidCipherTextException e) {
            assertEquals("pad block corrupted", e.getMessage());
        }
    }

    @Test
    public void encryptionOpensOnlyWithTheSameKey() throws Exception {
        start();
        byte[] pad = MobileSafe.getCheckBlock(safe);
        byte[] key = MobileSafe.encodeTextOf(safe, PASSWORD);
        byte[] sealed = safe.encrypt(key, pad);
        // 512 bytes encrypt to 528, as PKCS7 always adds padding: a full extra block of 16 here.
        assertEquals(528, sealed.length);
        assertArrayEquals(pad, Arrays.copyOf(safe.decrypt(key, sealed), pad.length));
        // The wrong key must return bytes that differ from the check block, not the block itself.
        byte[] other = safe.decrypt(MobileSafe.encodeTextOf(safe, "secret13"), sealed);
        assertFalse(Arrays.equals(pad, Arrays.copyOf(other, pad.length)));
    }

    @Test
    public void wrapTextBreaksAtSpacesOrInsideLongWords() throws Exception {
        start();
        Font font = Font.getFont(0);
        // The width holds "abcdef", so "abc def" breaks at the space.
        int width = font.stringWidth("abcdef");
        assertEquals("abc\ndef", MobileSafe.wrapText("abc def", font, width));
        String word = "abcdefghijklmnopqrstuvwxyz";
        String wrapped = MobileSafe.wrapText(word, font, width);
        assertEquals(word, wrapped.replace("\n", ""));
        // The 26 letters with no space must break inside the word, at least four lines, losing no
        // letter.
        assertTrue(wrapped.split("\n").length >= 4);
        // A newline already in the text is kept as the break.
        assertEquals("ab\ncd", MobileSafe.wrapText("ab\ncd", font, width));
    }

    /** A language file block: encoding, count, offsets, then the texts. */
    static byte[] language(int encoding, byte[]... texts) {
        // Offsets start past the 3-byte header and the n + 1 two-byte offsets; two 3-byte texts
        // give offsets 9, 12 and 15, the last marking the end.
        int position = 3 + 2 * (texts.length + 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(encoding);
        data.write(texts.length);
        data.write(0);
        for (int i = 0; i <= texts.length; i++) {
            // Each offset is written low byte first, since write keeps only the low 8 bits.
            data.write(position);
            data.write(position >> 8);
            position += i < texts.length ? texts[i].length : 0;
        }
        for (int i = 0; i < texts.length; i++) {
            data.write(texts[i], 0, texts[i].length);
        }
        return data.toByteArray();
    }

    @Test
    public void stringsInEachEncodingAndOutOfRange() throws Exception {
        // langData is static and shared, so it is restored in finally.
        byte[] kept = MobileSafe.langData;
        try {
            MobileSafe.langData = language(0, "one".getBytes("ASCII"), "a\rb".getBytes("ASCII"));
            assertEquals("one", MobileSafe.getString(0));
            // A carriage return comes back as a newline.
            assertEquals("a\nb", MobileSafe.getString(1));
            // Index 2 equals the count of 2 and gives null, while 1023 gives an empty string.
            assertNull(MobileSafe.getString(2));
            assertEquals("", MobileSafe.getString(1023));
            // Encoding 1 reads UTF-16LE and 2 reads UTF-8; 3 gives null.
            MobileSafe.langData = language(1, "\u00fc\u20ac".getBytes("UTF-16LE"));
            assertEquals("\u00fc\u20ac", MobileSafe.getString(0));
            MobileSafe.langData = language(2, "x\u00fc\ry".getBytes("UTF-8"));
            assertEquals("x\u00fc\ny", MobileSafe.getString(0));
            MobileSafe.langData = language(3, "one".getBytes("ASCII"));
            assertNull(MobileSafe.getString(0));
        } finally {
            MobileSafe.langData = kept;
        }
    }
}
