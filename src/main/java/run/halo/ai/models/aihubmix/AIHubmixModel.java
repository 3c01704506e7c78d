/*
 * Fetches the model catalogue from the AIHubMix models API as the provider named aihubmix and
 * turns each entry into a ModelListItem. doListModels first reads the current provider settings to
 * build the request headers. It then sends the GET with those headers and maps the entries of the
 * response body.
 */
package run.halo.ai.models.aihubmix;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.ai.models.AbstractCacheProviderModel;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.supplier.ProviderConfigSupplier;

@Component
public class AIHubmixModel extends AbstractCacheProviderModel {
    static final String MODEL_API = "https://api.aihubmix.com/v1/models";

    private final WebClient webClient;
    private final ProviderConfigSupplier providerConfigSupplier;

    public AIHubmixModel(ProviderConfigSupplier providerConfigSupplier) {
        this.providerConfigSupplier = providerConfigSupplier;
        // This is a plain client with no proxy builder, unlike the one used by the OpenAI model.
        this.webClient = WebClient.builder()
            .build();
    }

    @Override
    public Mono<List<ModelListItem>> doListModels() {
        // The settings are fetched each time doListModels runs, so a changed token is used on the
        // next call.
        return this.providerConfigSupplier.get()
            .map(providerConfig -> {
                var aihubmix = providerConfig.getAiHubMix();
                HttpHeaders headers = new HttpHeaders();
                // Without a non-blank token, no Authorization header is added and the request is
                // sent without credentials.
                if (StringUtils.isNotBlank(aihubmix.getToken())) {
                    headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + aihubmix.getToken());
                }
                return headers;
            })
            .flatMap(httpHeaders -> webClient.get()
                .uri(MODEL_API)
                .headers(headers -> headers.addAll(httpHeaders))
                .retrieve()
                .bodyToMono(AIHubmixModelResponse.class)
                .mapNotNull(AIHubmixModelResponse::data)
                .map(data -> data.stream()
                    .map(item -> new ModelListItem(
                        item.id(),
                        item.id(),
                        item.created()
                    ))
                    .toList())
            );
    }

    @Override
    public String getProviderName() {
        return "aihubmix";
    }

    record AIHubmixModelResponse(List<ModelData> data) {
    }

    /**
     * Mirrors one entry of the response. Only id and created are read; the other fields are only
     * bound from the JSON.
     */
    record ModelData(
        String id,
        String object,
        int created,
        String ownedBy,
        List<Permission> permission,
        String parent,
        String root
    ) {
    }

    record Permission(
        String id,
        String object,
        int created,
        boolean allowCreateEngine,
        boolean allowSampling,
        boolean allowLogprobs,
        boolean allowSearchIndices,
        boolean allowView,
        boolean allowFineTuning,
        String organization,
        String group,
        boolean isBlocking
    ) {
    }
}
