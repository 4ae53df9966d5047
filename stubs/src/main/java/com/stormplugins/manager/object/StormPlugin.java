// Stand-in for the plug-in manager's hooks into a managed plug-in.
package com.stormplugins.manager.object;

public interface StormPlugin {
    void reloadPlugin();

    void enablePlugin();

    void disablePlugin();
}
