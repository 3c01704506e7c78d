/*
 * Builds a Spring AI ChatClient for an OpenAI-compatible service, taking both its base URL and its
 * token from the plugin's provider settings, and holds the newest one for callers. The settings
 * become an OpenAiApi, optionally routed through the shared proxy WebClient builder, then an
 * OpenAiChatModel and a ChatClient. This happens once at bean startup and again after each plugin
 * config update. getChatClient returns whichever build last succeeded.
 */
package run.halo.ai.providers.openailike;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.ai.ProxyWebClient;
import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@AllArgsConstructor
public class OpenAiLikeClient implements InitializingBean, AiClientProvider {

    private static final Logger logger = LoggerFactory.getLogger(OpenAiLikeClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    private final ProxyWebClient proxyWebClient;
    /**
     * Read by getChatClient and written by both startup and the async event handler; null until a
     * build succeeds.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Blocks on the rebuild; if the section is removed or the build fails, the previous client
        // stays.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        return providerConfigSupplier.get()
            .mapNotNull(ProviderConfig::getOpenAILike)
            .map(openAILikeConfig -> {
                var builder = OpenAiApi.builder()
                    .baseUrl(openAILikeConfig.getBaseUrl())
                    .apiKey(openAILikeConfig.getToken());
                var webClientBuilder = proxyWebClient.getWebClientBuilder();
                if (Objects.nonNull(webClientBuilder)) {
                    builder.webClientBuilder(webClientBuilder);
                }
                return builder.build();
            })
            .map(openAiApi -> OpenAiChatModel.builder().openAiApi(openAiApi).build())
            .map(openAiChatModel -> ChatClient.builder(openAiChatModel).build())
            .onErrorResume(error -> {
                // Errors, including any a builder raises on bad settings, are logged by message
                // and swallowed as an empty result.
                logger.error("Failed to create OpenAILike ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.OPENAILIKE;
    }
}
