package run.halo.app.plugin;

/**
 * Stand-in for the host's type: the base of a plug-in's main class, started by the host.
 */
public class BasePlugin {
    protected final PluginContext context;

    public BasePlugin(PluginContext context) {
        this.context = context;
    }

    public void start() {
    }

    public void stop() {
    }
}
