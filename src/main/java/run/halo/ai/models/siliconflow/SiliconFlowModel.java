/*
 * Lists the models offered by the SiliconFlow models API as the provider named siliconflow.
 * doListModels reads the current provider settings, refuses to proceed when the SiliconFlow entry
 * is not configured, builds a bearer header from its token, and sends a GET. Each returned entry
 * becomes a ModelListItem.
 */
package run.halo.ai.models.siliconflow;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.models.AbstractCacheProviderModel;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.supplier.ProviderConfigSupplier;

@Component
public class SiliconFlowModel extends AbstractCacheProviderModel {
    static final String MODEL_API = "https://api.siliconflow.cn/v1/models";

    private final WebClient webClient;
    private final ProviderConfigSupplier providerConfigSupplier;

    public SiliconFlowModel(ProviderConfigSupplier providerConfigSupplier) {
        this.providerConfigSupplier = providerConfigSupplier;
        this.webClient = WebClient.builder()
            .build();
    }

    @Override
    public Mono<List<ModelListItem>> doListModels() {
        return this.providerConfigSupplier.get()
            .map(providerConfig -> {
                var siliconFlow = providerConfig.getSiliconFlow();
                // The exception is thrown inside map, so it reaches subscribers as an error
                // signal, and no HTTP request is made.
                if (!siliconFlow.isConfigured()) {
                    throw new ServerWebInputException("请先配置硅基流动 API Key");
                }
                var headers = new HttpHeaders();
                // The token is still checked for blankness, so an empty token adds no
                // Authorization header.
                if (StringUtils.isNotBlank(siliconFlow.getToken())) {
                    headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + siliconFlow.getToken());
                }
                return headers;
            })
            .flatMap(httpHeaders -> webClient.get()
                .uri(MODEL_API)
                .headers(headers -> headers.addAll(httpHeaders))
                .retrieve()
                .bodyToMono(ModelResponse.class)
                .mapNotNull(ModelResponse::data)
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
        return "siliconflow";
    }

    record ModelResponse(String object, List<ModelData> data) {
    }

    /**
     * Only id and created are read when building list items; the other fields are only bound from
     * the JSON.
     */
    record ModelData(String id, String object, int created, String ownedBy) {
    }
}
