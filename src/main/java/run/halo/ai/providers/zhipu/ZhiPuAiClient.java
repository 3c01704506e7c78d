/*
 * Builds a Spring AI ChatClient for ZhiPu AI from the plugin's provider settings, and keeps the
 * newest one for callers. createChatClient makes a ZhiPuAiApi aimed at DEFAULT_API_URL, using the
 * configured token and the shared proxy WebClient builder. It wraps that API in a ZhiPuAiChatModel
 * and then a ChatClient. It runs once at startup and again after every plugin config update, and
 * getChatClient returns whichever build last succeeded.
 */
package run.halo.ai.providers.zhipu;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.zhipuai.ZhiPuAiChatModel;
import org.springframework.ai.zhipuai.api.ZhiPuAiApi;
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
public class ZhiPuAiClient implements InitializingBean, AiClientProvider {

    static final String DEFAULT_API_URL = "https://open.bigmodel.cn/api/paas";
    private static final Logger logger = LoggerFactory.getLogger(ZhiPuAiClient.class);

    private final ProviderConfigSupplier providerConfigSupplier;

    private final ProxyWebClient proxyWebClient;
    /**
     * Null until a build succeeds; atomic so readers see the client the async handler stores.
     */
    private final AtomicReference<ChatClient> chatClientRef = new AtomicReference<>();

    @EventListener(PluginConfigUpdatedEvent.class)
    @Async
    void onPluginConfigUpdatedEvent() {
        // Blocks for the rebuild; an empty result keeps the earlier client.
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    @Override
    public void afterPropertiesSet() {
        createChatClient().blockOptional().ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createChatClient() {
        return providerConfigSupplier.get().mapNotNull(ProviderConfig::getZhiPuAI)
            .map(zhiPuProviderConfig -> ZhiPuAiApi.builder()
                .baseUrl(DEFAULT_API_URL)
                .apiKey(zhiPuProviderConfig.getToken())
                .webClientBuilder(proxyWebClient.getWebClientBuilder())
                .build()
            )
            .map(ZhiPuAiChatModel::new)
            .map(zhiPuAiChatModel -> ChatClient.builder(zhiPuAiChatModel).build())
            .onErrorResume(error -> {
                // Any error while reading settings or building is logged by message and becomes an
                // empty result, so startup does not fail.
                logger.error("Failed to create ZhiPu ChatClient {}", error.getMessage());
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        // Returns null if no build has succeeded yet.
        return chatClientRef.get();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.ZHIPU;
    }
}
