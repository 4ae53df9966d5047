// Stand-in for the Bukkit API's org.bukkit.Location: a point in a world; the plug-in only passes it on.
package org.bukkit;

public class Location {
}
