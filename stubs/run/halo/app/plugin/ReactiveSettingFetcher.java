package run.halo.app.plugin;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the host's type: reads one group of the plug-in's settings at each subscription.
 */
public interface ReactiveSettingFetcher {

    <T> Mono<T> fetch(String group, Class<T> clazz);
}
