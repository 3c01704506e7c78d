/*
 * Builds and caches a Spring AI ChatClient for AiHubMix by reusing the OpenAI-compatible API
 * client with a fixed base URL and one extra request header. The client is built once, blocking,
 * when the bean is initialised, and is rebuilt in the background whenever the plugin settings
 * change. Both paths run the same reactive pipeline and put its result into one atomic reference,
 * which getChatClient reads.
 */
package run.halo.ai.providers.aihubmix;

import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
public class AIHubMixClient implements InitializingBean, AiClientProvider {
    static final String DEFAULT_API_URL = "https://aihubmix.com";
    static final String AIHUBMIX_APP_CODE = "YOUR_APP_CODE";

    private static final Logger logger = LoggerFactory.getLogger(AIHubMixClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    /**
     * Starts as null and stays null until a build succeeds; AiClientGetter turns a null here into
     * an error for the user.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Runs on an async executor, so the event publisher does not wait for the config read. An
        // empty result leaves the previously stored client in place.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        // Yields empty when the AiHubMix section is absent, which skips every later step. Any
        // error while reading config or building is logged and also turned into empty, so the
        // caller simply stores nothing.
        return providerConfigSupplier.get()
            .mapNotNull(ProviderConfig::getAiHubMix)
            .map(aiHubMixConfig -> {
                return OpenAiApi.builder()
                    .baseUrl(DEFAULT_API_URL)
                    .apiKey(aiHubMixConfig.getToken())
                    .headers(new LinkedMultiValueMap<>() {
                        {
                            add("APP-Code", AIHUBMIX_APP_CODE);
                        }
                    })
                    .build();
            })
            .map(openAiApi -> OpenAiChatModel.builder().openAiApi(openAiApi).build())
            .map(openAiChatModel -> ChatClient.builder(openAiChatModel).build())
            .onErrorResume(error -> {
                logger.error("Failed to create AiHubMix ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.AIHUBMIX;
    }
}
