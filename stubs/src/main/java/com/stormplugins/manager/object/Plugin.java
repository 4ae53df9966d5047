// Stand-in for the plug-in manager's record of a managed plug-in.
package com.stormplugins.manager.object;

public class Plugin {
    private StormPlugin stormPlugin;

    public StormPlugin getStormPlugin() {
        return stormPlugin;
    }

    public void setStormPlugin(StormPlugin stormPlugin) {
        this.stormPlugin = stormPlugin;
    }
}
