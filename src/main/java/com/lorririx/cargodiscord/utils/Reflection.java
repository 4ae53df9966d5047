package com.lorririx.cargodiscord.utils;

import java.lang.reflect.Field;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Reflection {

    // The last part of the server class's package name, such as v1_8_R3.
    public static String getVersion() {
        final String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // For org.bukkit.craftbukkit.v1_8_R3 this gives v1_8_R3; a package with no dot gives the
        // whole name.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    // The server's own object behind the player.
    public static Object getHandle(Player player) throws ReflectiveOperationException {
        // Throws when the player's class has no public getHandle method.
        return player.getClass().getMethod("getHandle").invoke(player);
    }

    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        final Field field = clazz.getDeclaredField(name);
        // Lets private fields be read and written through the returned Field.
        field.setAccessible(true);
        return field;
    }
}
