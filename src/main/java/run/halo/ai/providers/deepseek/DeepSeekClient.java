/*
 * Builds and caches a Spring AI ChatClient for DeepSeek using the native DeepSeek API client,
 * routed through the shared proxy web client when one is available. The client is built once,
 * blocking, during bean initialisation and is rebuilt asynchronously after each plugin config
 * update. Both paths run the same pipeline and write into one atomic reference that getChatClient
 * reads.
 */
package run.halo.ai.providers.deepseek;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.deepseek.DeepSeekChatModel;
import org.springframework.ai.deepseek.api.DeepSeekApi;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.ai.ProxyWebClient;
import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
public class DeepSeekClient implements InitializingBean, AiClientProvider {
    static final String DEFAULT_API_URL = "https://api.deepseek.com";

    private static final Logger logger = LoggerFactory.getLogger(DeepSeekClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    private final ProxyWebClient proxyWebClient;
    /**
     * Holds the latest successfully built client. It is null before the first success, and
     * AiClientGetter reports that case as an unconfigured provider.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // An empty result, from a missing DeepSeek section or a failed build, keeps whichever
        // client was stored before.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        // Blocks startup until the config has been read, so a configured client is already stored
        // when the bean is handed out.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        // A missing DeepSeek section makes the Mono empty and skips the builders. Errors from any
        // step are logged and swallowed into empty.
        return providerConfigSupplier.get()
            .mapNotNull(ProviderConfig::getDeepseek)
            .map(deepSeekConfig -> {
                DeepSeekApi.Builder builder = DeepSeekApi.builder()
                    .baseUrl(DEFAULT_API_URL)
                    .apiKey(deepSeekConfig.getToken());
                // When the proxy helper supplies a builder, its settings carry into the DeepSeek
                // web client. On null, the DeepSeekApi builder keeps its own default.
                WebClient.Builder webClientBuilder = proxyWebClient.getWebClientBuilder();
                if (Objects.nonNull(webClientBuilder)) {
                    builder.webClientBuilder(webClientBuilder);
                }
                return builder.build();
            })
            .map(deepSeekApi -> DeepSeekChatModel.builder().deepSeekApi(deepSeekApi).build())
            .map(deepSeekChatModel -> ChatClient.builder(deepSeekChatModel).build())
            .onErrorResume(error -> {
                logger.error("Failed to create DeepSeek ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.DEEPSEEK;
    }
}
