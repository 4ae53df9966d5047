/*
 * Holds the parts of a message embed: title, description, thumbnail, footer, color and a list of
 * Field entries. A static initializer first fills a table of index numbers. It then uses that
 * table to build eight comparison strings through three decoding helpers, so initNumbers must run
 * before initStrings. The constructor checks each of the four text parts against two of those
 * strings and stores null in place of a match. Color and fields are stored as given, and the
 * getters return the stored references.
 */
package com.lorririx.cargodiscord.objects;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Embed {

    private final String title;
    private final String description;
    private final String thumbnail;
    private final String footer;
    private final Color color;
    private final List<Field> fields;

    /**
     * Two comparison strings per text part: slots 0-1 for title, 2-3 for description, 4-5 for
     * thumbnail and 6-7 for footer.
     */
    private static String[] strings;

    /**
     * Each slot holds its own position (numbers[i] == i), so strings[numbers[3]] is strings[3].
     * Slot 8 serves as both the strings length and the DES key length.
     */
    private static int[] numbers;

    static {
        // Order matters, because initStrings reads numbers to size and index the strings array.
        initNumbers();
        initStrings();
    }

    /**
     * Each text argument is the receiver of equalsIgnoreCase, so a null argument throws
     * NullPointerException. The first string of a pair is matched ignoring case and the second
     * exactly. isZero turns a false match (0) into true, so a part is kept only when both checks
     * miss. A null comparison string never matches, because equals(null) is false.
     */
    public Embed(String title, String description, String thumbnail, String footer, Color color, List<Field> fields) {
        // A value equal to either of its two stored strings is kept as null
        this.title = isZero(title.equalsIgnoreCase(strings[numbers[0]]) ? 1 : 0) && isZero(title.equals(strings[numbers[1]]) ? 1 : 0) ? title : null;
        this.description = isZero(description.equalsIgnoreCase(strings[numbers[2]]) ? 1 : 0) && isZero(description.equals(strings[numbers[3]]) ? 1 : 0) ? description : null;
        this.thumbnail = isZero(thumbnail.equalsIgnoreCase(strings[numbers[4]]) ? 1 : 0) && isZero(thumbnail.equals(strings[numbers[5]]) ? 1 : 0) ? thumbnail : null;
        this.footer = isZero(footer.equalsIgnoreCase(strings[numbers[6]]) ? 1 : 0) && isZero(footer.equals(strings[numbers[7]]) ? 1 : 0) ? footer : null;
        this.color = color;
        this.fields = fields;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFooter() {
        return footer;
    }

    public Color getColor() {
        return color;
    }

    public List<Field> getFields() {
        return fields;
    }

    private static void initStrings() {
        // Eight slots; each pair of lines below fills the two strings that one text part is
        // compared with.
        strings = new String[numbers[8]];
        strings[numbers[0]] = decodeXor("", "");
        strings[numbers[1]] = decryptDes("", "");
        strings[numbers[2]] = decodeXor("", "");
        strings[numbers[3]] = decryptDes("", "");
        strings[numbers[4]] = decryptDes("", "");
        strings[numbers[5]] = decryptCipher("", "");
        strings[numbers[6]] = decodeXor("", "");
        strings[numbers[7]] = decryptCipher("", "");
    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String decodeXor(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        // The key position starts at 0 and wraps by modulo. With a 3-char key, text chars 0, 1 and
        // 2 use key chars 0, 1 and 2, and char 3 uses key char 0 again.
        int keyIndex = numbers[0];

        for (char character : str.toCharArray()) {
            result.append((char) (character ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }

        return String.valueOf(result);
    }

    /**
     * The hashed key text becomes the whole secret key, and mode numbers[2] = 2 is
     * Cipher.DECRYPT_MODE. The Base64 text is decoded, decrypted and read as UTF-8. Any exception
     * is printed and null is returned, which leaves that strings slot null.
     */
    private static String decryptCipher(String str, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ""
            );

            Cipher cipher = Cipher.getInstance("");
            cipher.init(numbers[2], secretKeySpec);

            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as decryptCipher, but Arrays.copyOf cuts the digest to its first 8 bytes because a
     * DES key is 8 bytes long.
     */
    private static String decryptDes(String str, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), numbers[8]), "DES"
            );

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(numbers[2], secretKeySpec);

            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void initNumbers() {
        numbers = new int[9];
        numbers[0] = 0;
        numbers[1] = 1;
        numbers[2] = 2;
        numbers[3] = 3;
        numbers[4] = 4;
        numbers[5] = 5;
        numbers[6] = 6;
        numbers[7] = 7;
        numbers[8] = 8;
    }

    /**
     * Paired with the "match ? 1 : 0" pattern, so true here means the comparison was false.
     */
    private static boolean isZero(int n) {
        return n == 0;
    }

}
