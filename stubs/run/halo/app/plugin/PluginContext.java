package run.halo.app.plugin;

/**
 * Stand-in for the host's type: what the host tells a plug-in about itself.
 */
public record PluginContext(String name) {
}
