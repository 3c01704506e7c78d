/*
 * Builds a Spring AI ChatClient for SiliconFlow through the OpenAI client classes, pointing them
 * at DEFAULT_API_URL with the configured token, and keeps the newest one for callers. The build
 * runs once at bean startup and again after each plugin config update. Each success replaces the
 * client that getChatClient returns, while an empty or failed build leaves it unchanged.
 */
package run.halo.ai.providers.siliconflow;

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

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@AllArgsConstructor
public class SiliconFlowClient implements InitializingBean, AiClientProvider {

    static final String DEFAULT_API_URL = "https://api.siliconflow.cn";

    private static final Logger logger = LoggerFactory.getLogger(SiliconFlowClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    /**
     * Null until the first successful build; atomic so the async handler's replacement is visible
     * to readers.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Marked @Async, so the blocking rebuild can run off the thread that published the event.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        // No proxy WebClient builder is set here, so requests use the API builder's default
        // client.
        return providerConfigSupplier.get().mapNotNull(ProviderConfig::getSiliconFlow)
            .map(siliconFlowConfig -> OpenAiApi.builder()
                .baseUrl(DEFAULT_API_URL)
                .apiKey(siliconFlowConfig.getToken())
                .build())
            .map(openAiApi -> OpenAiChatModel.builder()
                .openAiApi(openAiApi)
                .build())
            .map(openAiChatModel -> ChatClient.builder(openAiChatModel)
                .build())
            .onErrorResume(error -> {
                // Only the message is logged; the empty result keeps startup from failing.
                logger.error("Failed to create SiliconFlow ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.SILICONFLOW;
    }
}
