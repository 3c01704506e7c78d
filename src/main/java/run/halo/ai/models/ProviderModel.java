package run.halo.ai.models;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Lists the models of one AI provider, named as in the /models/{provider} path.
 */
public interface ProviderModel {

    Mono<List<ModelListItem>> listModels();

    String getProviderName();
}
