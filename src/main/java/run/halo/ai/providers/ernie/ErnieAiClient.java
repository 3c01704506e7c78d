/*
 * Builds a Spring AI ChatClient for the Ernie provider from the plugin's provider settings, and
 * keeps the latest one for callers. createChatClient wraps the configured token in an ErnieAiApi
 * aimed at DEFAULT_API_URL, then in an ErnieAiChatModel, then in a ChatClient. It runs once at
 * startup and again after each plugin config update. Each success replaces the client that
 * getChatClient returns.
 */
package run.halo.ai.providers.ernie;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.ai.ProxyWebClient;
import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.providers.ernie.api.ErnieAiApi;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@AllArgsConstructor
public class ErnieAiClient implements InitializingBean, AiClientProvider {

    static final String DEFAULT_API_URL = "https://qianfan.baidubce.com";

    private static final Logger logger = LoggerFactory.getLogger(ErnieAiClient.class);
    private final ProxyWebClient proxyWebClient;

    private final ProviderConfigSupplier providerConfigSupplier;
    /**
     * Shared between the async rebuild and readers, and null until a build succeeds.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Blocks for the result; an empty one leaves the previous client in place and never clears
        // it.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        // mapNotNull ends the chain empty when no Ernie section is configured.
        return providerConfigSupplier.get().mapNotNull(ProviderConfig::getErnie)
            .map(ernieProviderConfig -> ErnieAiApi.builder()
                .baseUrl(DEFAULT_API_URL)
                .apiKey(ernieProviderConfig.getToken())
                .build())
            .map(ernieAiApi -> ErnieAiChatModel.builder()
                .ernieAiApi(ernieAiApi)
                .build())
            .map(ernieAiChatModel -> ChatClient.builder(ernieAiChatModel)
                .build())
            .onErrorResume(error -> {
                // Failures are logged and turned into an empty result, so startup and event
                // handling carry on.
                logger.error("Failed to create Ernie ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.ERNIE;
    }
}
