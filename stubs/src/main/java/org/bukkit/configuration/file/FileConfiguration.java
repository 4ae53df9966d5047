// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfiguration: a configuration read from a file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
}
