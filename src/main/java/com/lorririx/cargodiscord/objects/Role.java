/*
 * Links a permission group to a JDA Discord role, together with an optional Bukkit permission
 * node, a nickname, a priority and a flag for syncing nicknames. hasAccess decides whether a
 * player qualifies; with no permission node, every player does. equals, hashCode and toString
 * follow the canEqual pattern over all six fields. They read their constants from a numbers table
 * that the static initializer fills before it builds the strings used by toString. In that table
 * numbers[0] is 1 and numbers[1] is 0, so "!(numbers[0] == 0)" yields true and "!(numbers[1] ==
 * 0)" yields false.
 */
package com.lorririx.cargodiscord.objects;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class Role {

    private final String groupId;
    private final String permission;
    private final String nickName;
    private final net.dv8tion.jda.api.entities.Role role;
    private final int priority;
    private final boolean sincronizeNickname;

    /**
     * Seven text pieces that toString places around the field values; in output order they are
     * read from indices 1, 0, 2, 3, 4, 5, 6.
     */
    private static String[] strings;

    /**
     * This is not an identity table. Slot 0 is 1, slot 1 is 0, slots 2 to 5 hold the hashCode
     * constants 59, 79, 97 and 43, and slots 6 to 11 hold 2 through 7.
     */
    private static int[] numbers;

    static {
        initNumbers();
        initStrings();
    }

    /**
     * A null permission grants access without asking Bukkit, and player is not dereferenced in
     * that case. Otherwise the result is player.hasPermission(permission).
     */
    public boolean hasAccess(Player player) {
        return !isNotNull(permission) || isNonZero(player.hasPermission(permission) ? 1 : 0);
    }

    public Role(String groupId, String permission, String nickName, net.dv8tion.jda.api.entities.Role role, int priority, boolean sincronizeNickName) {
        this.groupId = groupId;
        this.permission = permission;
        this.nickName = nickName;
        this.role = role;
        this.priority = priority;
        this.sincronizeNickname = sincronizeNickName;
    }

    @Override
    public boolean equals(Object other) {
        // Same reference: numbers[0] is 1, so this returns true.
        if (isSame(other, this)) return !(numbers[0] == 0);
        // Any non-Role returns false, including null, because instanceof is false for null.
        if (isZero(other instanceof Role ? 1 : 0)) return !(numbers[1] == 0);

        final Role otherRole = (Role) other;

        // Lets a subclass that overrides canEqual refuse equality with a plain Role, which keeps
        // equals symmetric.
        if (isZero(otherRole.canEqual(this) ? 1 : 0)) return !(numbers[1] == 0);
        // Primitive fields are compared first; the boolean is compared as 1 or 0.
        if (isNotEqual(this.getPriority(), otherRole.getPriority())) return !(numbers[1] == 0);
        if (isNotEqual(this.isSincronizeNickname() ? 1 : 0, otherRole.isSincronizeNickname() ? 1 : 0)) return !(numbers[1] == 0);

        final Object this$groupId = this.getGroupId();
        final Object other$groupId = otherRole.getGroupId();
        // Two nulls count as equal and a null against a value does not; otherwise the value's own
        // equals decides.
        if (isNull(this$groupId)) {
            if (isNotNull(other$groupId)) return !(numbers[1] == 0);
        } else if (isZero(this$groupId.equals(other$groupId) ? 1 : 0)) return !(numbers[1] == 0);

        final Object this$permission = this.getPermission();
        final Object other$permission = otherRole.getPermission();
        if (isNull(this$permission)) {
            if (isNotNull(other$permission)) return !(numbers[1] == 0);
        } else if (isZero(this$permission.equals(other$permission) ? 1 : 0)) return !(numbers[1] == 0);

        final Object this$nickName = this.getNickName();
        final Object other$nickName = otherRole.getNickName();
        if (isNull(this$nickName)) {
            if (isNotNull(other$nickName)) return !(numbers[1] == 0);
        } else if (isZero(this$nickName.equals(other$nickName) ? 1 : 0)) return !(numbers[1] == 0);

        // The JDA role is compared with its own equals, so the result depends on that class.
        final Object this$role = this.getRole();
        final Object other$role = otherRole.getRole();
        if (isNull(this$role)) {
            if (isNotNull(other$role)) return !(numbers[1] == 0);
        } else if (isZero(this$role.equals(other$role) ? 1 : 0)) return !(numbers[1] == 0);

        // Every field matched; numbers[0] is 1, so this is true.
        return !(numbers[0] == 0);
    }

    protected boolean canEqual(Object other) {
        return other instanceof Role;
    }

    @Override
    public int hashCode() {
        // The hash starts at 1 and is multiplied by 59 before each field is added. A true flag
        // adds 79, false adds 97, and a null object field adds 43. Example: priority 2 with the
        // flag set gives 1*59+2 = 61, then 61*59+79 = 3678, before the object fields are mixed in;
        // int overflow wraps silently.
        final int PRIME = numbers[2];
        int result = numbers[0];
        result = result * PRIME + this.getPriority();
        result = result * PRIME + (this.isSincronizeNickname() ? numbers[3] : numbers[4]);
        final Object $groupId = this.getGroupId();
        result = result * PRIME + (isNull($groupId) ? numbers[5] : $groupId.hashCode());
        final Object $permission = this.getPermission();
        result = result * PRIME + (isNull($permission) ? numbers[5] : $permission.hashCode());
        final Object $nickName = this.getNickName();
        result = result * PRIME + (isNull($nickName) ? numbers[5] : $nickName.hashCode());
        final Object $role = this.getRole();
        result = result * PRIME + (isNull($role) ? numbers[5] : $role.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Alternates the seven strings with groupId, permission, nickName, role, priority and
        // sincronizeNickname in that order. StringBuilder.append prints null fields and null
        // strings as "null".
        return new StringBuilder()
                .append(strings[numbers[1]]).append(getGroupId()).append(strings[numbers[0]])
                .append(getPermission()).append(strings[numbers[6]]).append(getNickName())
                .append(strings[numbers[7]]).append(getRole()).append(strings[numbers[8]])
                .append(getPriority()).append(strings[numbers[9]])
                .append(isSincronizeNickname()).append(strings[numbers[10]])
                .toString();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPermission() {
        return permission;
    }

    public String getNickName() {
        return nickName;
    }

    public net.dv8tion.jda.api.entities.Role getRole() {
        return role;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isSincronizeNickname() {
        return sincronizeNickname;
    }

    private static void initStrings() {
        // Seven slots filled through numbers: indices 1 and 0 by decryptCipher, and 2 to 6 by
        // decodeXor.
        strings = new String[numbers[11]];
        strings[numbers[1]] = decryptCipher("", "");
        strings[numbers[0]] = decryptCipher("", "");
        strings[numbers[6]] = decodeXor("", "");
        strings[numbers[7]] = decodeXor("", "");
        strings[numbers[8]] = decodeXor("", "");
        strings[numbers[9]] = decodeXor("", "");
        strings[numbers[10]] = decodeXor("", "");

    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String decodeXor(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        // numbers[1] is 0, so the key is applied from its first character and wraps by modulo.
        int keyIndex = numbers[1];

        for (char character : str.toCharArray()) {
            result.append((char) (character ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }

        return String.valueOf(result);
    }

    /**
     * Hashes the key text into the secret key bytes and initializes the cipher in mode numbers[6]
     * = 2, which is Cipher.DECRYPT_MODE. It decrypts the Base64-decoded text and reads it as
     * UTF-8. On any exception it prints the trace and returns null.
     */
    private static String decryptCipher(String str, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ""
            );

            Cipher cipher = Cipher.getInstance("");
            cipher.init(numbers[6], secretKeySpec);

            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void initNumbers() {
        numbers = new int[12];
        numbers[0] = 1;
        numbers[1] = 0;
        numbers[2] = 59;
        numbers[3] = 79;
        numbers[4] = 97;
        numbers[5] = 43;
        numbers[6] = 2;
        numbers[7] = 3;
        numbers[8] = 4;
        numbers[9] = 5;
        numbers[10] = 6;
        numbers[11] = 7;
    }

    private static boolean isNull(Object obj) {
        return obj == null;
    }

    private static boolean isNotEqual(int n, int other) {
        return n != other;
    }

    private static boolean isNotNull(Object obj) {
        return obj != null;
    }

    /**
     * Compares references (identity), not equals.
     */
    private static boolean isSame(Object obj1, Object obj2) {
        return obj1 == obj2;
    }

    /**
     * Paired with the "test ? 1 : 0" pattern, so true here means the test was true.
     */
    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

}
