package run.halo.ai.models;

import java.time.Duration;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Keeps a successfully fetched model list for a few minutes, so paging through it does not fetch
 * it again; an error or an empty result is not kept.
 */
public abstract class AbstractCacheProviderModel implements ProviderModel {
    static final Duration CACHE_TTL = Duration.ofMinutes(5);

    private final Mono<List<ModelListItem>> cachedModels = Mono.defer(this::doListModels)
        .cache(models -> CACHE_TTL, error -> Duration.ZERO, () -> Duration.ZERO);

    @Override
    public Mono<List<ModelListItem>> listModels() {
        return cachedModels;
    }

    public abstract Mono<List<ModelListItem>> doListModels();
}
