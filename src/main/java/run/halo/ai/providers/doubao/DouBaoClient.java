/*
 * Builds and caches a Spring AI ChatClient for DouBao by pointing the OpenAI-compatible API client
 * at DouBao's base URL with its own completion and embedding paths. The client is built once,
 * blocking, when the bean is initialised and is rebuilt asynchronously on each plugin config
 * update. Results go into one atomic reference that getChatClient returns, so readers on other
 * threads see the newest client.
 */
package run.halo.ai.providers.doubao;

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

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
public class DouBaoClient implements InitializingBean, AiClientProvider {
    static final String DEFAULT_API_URL = "https://ark.cn-beijing.volces.com/api";

    static final String CHAT_COMPLETION_PATH = "/v3/chat/completions";

    static final String EMBEDDING_PATH = "/v3/embeddings";

    private static final Logger logger = LoggerFactory.getLogger(DouBaoClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    /**
     * Null until the first successful build. A later failed or empty rebuild does not clear it.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Async, so the config event returns at once; the new client replaces the old one only if
        // the pipeline emits one.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        // Empty when no DouBao section is configured. Any exception in reading or building is
        // logged and becomes empty instead of reaching the caller.
        return providerConfigSupplier.get()
            .mapNotNull(ProviderConfig::getDoubao)
            .map(douBaoConfig -> {
                return OpenAiApi.builder()
                    .baseUrl(DEFAULT_API_URL)
                    .apiKey(douBaoConfig.getToken())
                    // 设置自定义的端点 不然默认 API 有区别
                    .completionsPath(CHAT_COMPLETION_PATH)
                    .embeddingsPath(EMBEDDING_PATH)
                    .build();
            })
            .map(openAiApi -> OpenAiChatModel.builder().openAiApi(openAiApi).build())
            .map(openAiChatModel -> ChatClient.builder(openAiChatModel).build())
            .onErrorResume(error -> {
                logger.error("Failed to create DouBao ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.DOUBAO;
    }
}
