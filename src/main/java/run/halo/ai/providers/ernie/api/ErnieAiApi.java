/*
 * Wraps a RestClient preset with the base URL, the bearer key and a JSON content type.
 * chatCompletion posts a request record to the fixed path and maps the reply's choices back into
 * records.
 */
package run.halo.ai.providers.ernie.api;

import java.util.List;

import lombok.Builder;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClient;

/**
 * Client of Baidu Qianfan's OpenAI-compatible v2 chat API.
 */
public class ErnieAiApi {
    static final String CHAT_COMPLETION_PATH = "/v2/chat/completions";

    private final RestClient restClient;

    @Builder
    public ErnieAiApi(String baseUrl, String apiKey) {
        // A null or blank key fails here with IllegalArgumentException, before any client is
        // built.
        Assert.hasText(apiKey, "Ernie API key must not be empty");
        this.restClient = RestClient.builder()
            .baseUrl(baseUrl)
            .defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey)
            .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .build();
    }

    public ChatCompletion chatCompletion(ChatCompletionRequest request) {
        // This is a blocking call. With RestClient's default status handling, a 4xx or 5xx reply
        // throws instead of returning a body.
        return restClient.post()
            .uri(CHAT_COMPLETION_PATH)
            .body(request)
            .retrieve()
            .body(ChatCompletion.class);
    }

    /**
     * Serialized as an object with a model field and a messages array of role and content pairs,
     * as the test's recorded bodies show.
     */
    public record ChatCompletionRequest(String model, List<ChatCompletionMessage> messages) {
    }

    public record ChatCompletionMessage(String role, String content) {
    }

    public record ChatCompletion(List<Choice> choices) {
    }

    public record Choice(ChatCompletionMessage message) {
    }
}
