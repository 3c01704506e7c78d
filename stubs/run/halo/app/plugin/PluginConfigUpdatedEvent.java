package run.halo.app.plugin;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the host's event, published when the plug-in's settings are saved.
 */
public class PluginConfigUpdatedEvent extends ApplicationEvent {

    public PluginConfigUpdatedEvent(Object source) {
        super(source);
    }
}
