package run.halo.ai.providers;

import org.springframework.ai.chat.client.ChatClient;

/**
 * A provider's ready ChatClient, or null while its settings build none.
 */
public interface AiClientProvider {

    ChatClient getChatClient();

    AiProviderType getProviderType();
}
