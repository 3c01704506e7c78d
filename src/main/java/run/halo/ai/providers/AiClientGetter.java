/*
 * Looks up the registered AI provider bean for a provider type or a form-supplied provider name,
 * and hands out its chat client. An unsupported type, or a provider whose client was never built,
 * becomes a ServerWebInputException. The name-based overloads first resolve the name to an enum
 * constant and then call the type-based ones.
 */
package run.halo.ai.providers;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

@Component
@RequiredArgsConstructor
public class AiClientGetter {

    private final ObjectProvider<AiClientProvider> aiClientProviders;

    /**
     * Streams every AiClientProvider bean on each call. If several beans report the same type,
     * whichever one the stream yields first is returned.
     */
    public AiClientProvider getAiClientProvider(AiProviderType type) {
        return aiClientProviders.stream()
            .filter(aiClientProvider -> aiClientProvider.getProviderType() == type).findAny()
            .orElseThrow(() -> new ServerWebInputException("提供商不支持或未配置"));
    }

    public AiClientProvider getAiClientProvider(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getAiClientProvider(type);
    }

    public ChatClient getChatClient(AiProviderType type) {
        AiClientProvider provider = getAiClientProvider(type);
        ChatClient chatClient = provider.getChatClient();
        if (Objects.isNull(chatClient)) {
            throw new ServerWebInputException("提供商未配置，请前往插件后台配置。");
        }
        return chatClient;
    }

    public ChatClient getChatClient(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getChatClient(type);
    }
}
