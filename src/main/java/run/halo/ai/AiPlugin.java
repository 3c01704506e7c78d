package run.halo.ai;

import org.springframework.stereotype.Component;

import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * The plug-in's main class, created and started by the host.
 */
@Component
public class AiPlugin extends BasePlugin {

    public AiPlugin(PluginContext pluginContext) {
        super(pluginContext);
    }
}
