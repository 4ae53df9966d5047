/*
 * Resolves the named classes once, when NMS is first used, under the package of the running
 * server's version, so a field is null on a server without that class and must be checked before
 * use.
 */
package com.lorririx.cargodiscord.utils;

// The server's net.minecraft.server classes for titles; null where the server has none.
public class NMS {

    public static final Class<?> PacketPlayOutTitle = get("PacketPlayOutTitle");
    public static final Class<?> PacketPlayOutTitle$EnumTitleAction = get("PacketPlayOutTitle$EnumTitleAction");
    public static final Class<?> IChatBaseComponent = get("IChatBaseComponent");
    public static final Class<?> IChatBaseComponent$ChatSerializer = get("IChatBaseComponent$ChatSerializer");
    public static final Class<?> Packet = get("Packet");

    private static Class<?> get(String name) {
        try {
            // With getVersion giving v1_8_R3, "Packet" resolves to
            // net.minecraft.server.v1_8_R3.Packet.
            return Class.forName("net.minecraft.server." + Reflection.getVersion() + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
