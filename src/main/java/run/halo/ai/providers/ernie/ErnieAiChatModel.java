/*
 * Adapts Spring AI's blocking ChatModel call to ErnieAiApi. It turns the prompt's messages into
 * role and content pairs, takes the model from the prompt's options, sends one request and wraps
 * each returned choice as an assistant generation.
 */
package run.halo.ai.providers.ernie;

import java.util.Optional;

import lombok.Builder;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;

import run.halo.ai.providers.ernie.api.ErnieAiApi;
import run.halo.ai.providers.ernie.api.ErnieAiApi.ChatCompletionMessage;
import run.halo.ai.providers.ernie.api.ErnieAiApi.ChatCompletionRequest;

/**
 * Sends a prompt's system, user and assistant messages to Ernie and returns each answer as a
 * generation.
 */
@Builder
public class ErnieAiChatModel implements ChatModel {
    /**
     * Used when the prompt's options name no model.
     */
    static final String DEFAULT_MODEL = "ernie-3.5-8k";

    private final ErnieAiApi ernieAiApi;

    @Override
    public ChatResponse call(Prompt prompt) {
        // Tool messages are dropped. Every other message's type value (system, user, assistant)
        // becomes its role, and prompt order is kept.
        var messages = prompt.getInstructions().stream()
            .filter(message -> message.getMessageType() != MessageType.TOOL)
            .map(message -> new ChatCompletionMessage(message.getMessageType().getValue(),
                message.getText()))
            .toList();
        // Null options and options that name no model both fall back to DEFAULT_MODEL. For
        // example, a plain user prompt is sent as ernie-3.5-8k.
        var model = Optional.ofNullable(prompt.getOptions())
            .map(ChatOptions::getModel)
            .orElse(DEFAULT_MODEL);
        var completion = ernieAiApi.chatCompletion(new ChatCompletionRequest(model, messages));
        // Builds one Generation per returned choice, in the order received, each holding that
        // choice's message content.
        return new ChatResponse(completion.choices().stream()
            .map(choice -> new Generation(new AssistantMessage(choice.message().content())))
            .toList());
    }
}
