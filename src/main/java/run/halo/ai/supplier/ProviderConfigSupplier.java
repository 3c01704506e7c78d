package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Reads the "provider" settings group at each subscription, so a saved change is seen by the next
 * call.
 */
@Component
@RequiredArgsConstructor
public class ProviderConfigSupplier implements Supplier<Mono<ProviderConfig>> {
    static final String GROUP = "provider";

    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<ProviderConfig> get() {
        return settingFetcher.fetch(GROUP, ProviderConfig.class);
    }
}
