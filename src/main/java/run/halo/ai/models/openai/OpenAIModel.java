/*
 * Lists the models available from the OpenAI models API as the provider named openai. doListModels
 * reads the current provider settings to build an Authorization header, sends a GET with it, and
 * converts each returned entry into a ModelListItem. The HTTP client comes from the injected
 * ProxyWebClient when one is present.
 */
package run.halo.ai.models.openai;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.ai.ProxyWebClient;
import run.halo.ai.models.AbstractCacheProviderModel;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.supplier.ProviderConfigSupplier;

@Component
public class OpenAIModel extends AbstractCacheProviderModel {
    static final String MODEL_API = "https://api.openai.com/v1/models";

    private final WebClient webClient;
    private final ProviderConfigSupplier providerConfigSupplier;

    public OpenAIModel(
        ProxyWebClient proxyWebClient,
        ProviderConfigSupplier providerConfigSupplier
    ) {
        this.providerConfigSupplier = providerConfigSupplier;
        // When a ProxyWebClient is present, its builder is used, so the models request follows its
        // settings. Otherwise a default client is built.
        if (Objects.nonNull(proxyWebClient)) {
            this.webClient = proxyWebClient.getWebClientBuilder().build();
        } else {
            this.webClient = WebClient.builder().build();
        }
    }

    @Override
    public Mono<List<ModelListItem>> doListModels() {
        return this.providerConfigSupplier.get()
            .map(providerConfig -> {
                var openai = providerConfig.getOpenAI();
                HttpHeaders headers = new HttpHeaders();
                // A blank token leaves out the Authorization header entirely instead of sending an
                // empty bearer value.
                if (StringUtils.isNotBlank(openai.getToken())) {
                    headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + openai.getToken());
                }
                return headers;
            })
            .flatMap(httpHeaders -> webClient.get()
                .uri(MODEL_API)
                .headers(headers -> headers.addAll(httpHeaders))
                .retrieve()
                .bodyToMono(OpenAIModelResponse.class)
                .mapNotNull(OpenAIModelResponse::data)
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
        return "openai";
    }

    record OpenAIModelResponse(String object, List<ModelData> data) {
    }

    /**
     * Only id and created are read from each entry; object and ownedBy are bound but unused here.
     */
    record ModelData(String id, String object, int created, String ownedBy) {
    }
}
