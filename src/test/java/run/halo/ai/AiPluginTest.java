/*
 * Boots the plug-in inside StubHost on a random port and checks it end to end: per-provider chat
 * clients, the Ernie API, the model list endpoint, the proxy, and rebuilding after settings are
 * saved. settings() starts a local HTTP server that records each request in chats and answers with
 * ANSWER. It also starts a socket that records proxy request lines in proxied and refuses them,
 * then writes a settings file pointing at both. The methods share these static lists and servers,
 * so most assertions look at the last entry or at containment. The test that saves new settings is
 * ordered last.
 */
package run.halo.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.Mockito;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.models.ProviderModelGetter;
import run.halo.ai.models.openai.OpenAIModel;
import run.halo.ai.providers.AiClientGetter;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.providers.ernie.ErnieAiChatModel;
import run.halo.ai.providers.ernie.api.ErnieAiApi;
import run.halo.ai.providers.openailike.OpenAiLikeClient;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.ai.supplier.SelectorModelConfig;
import run.halo.app.StubHost;

/**
 * Runs the plug-in in the stand-in host against a fake chat server and a fake proxy on 127.0.0.1.
 */
@SpringBootTest(classes = StubHost.class, webEnvironment = WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiPluginTest {
    /**
     * INKAI is left out because the first test expects its lookup to fail, so loops over TYPES
     * cover only providers expected to have a client.
     */
    static final List<AiProviderType> TYPES = Arrays.stream(AiProviderType.values())
        .filter(type -> type != AiProviderType.INKAI).toList();
    /**
     * Every request to the local server gets this body: one choice whose content is 你好, which is
     * what call().content() returns in the chat tests.
     */
    static final String ANSWER = "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\","
        + "\"content\":\"你好\"},\"finish_reason\":\"stop\"}]}";
    /**
     * Four models, three of which match gpt when case is ignored. Their created values 3, 1, 2 and
     * 4 decide the sorted order GPT-3.5, gpt-4, gpt-4o, dall-e.
     */
    static final String MODELS = "{\"object\":\"list\",\"data\":[{\"id\":\"gpt-4o\",\"created\":3},"
        + "{\"id\":\"GPT-3.5\",\"created\":1},{\"id\":\"gpt-4\",\"created\":2},"
        + "{\"id\":\"dall-e\",\"created\":4}]}";
    /**
     * These lists are written by server and proxy threads while the test thread reads them, hence
     * copy-on-write. Each entry of chats is the path, Authorization header and body joined by
     * spaces.
     */
    static final List<String> chats = new CopyOnWriteArrayList<>();
    static final List<String> proxied = new CopyOnWriteArrayList<>();
    static final List<ClientRequest> modelRequests = new CopyOnWriteArrayList<>();
    static HttpServer server;
    static ServerSocket proxy;

    @Autowired
    AiClientGetter aiClientGetter;
    @Autowired
    ProviderModelGetter providerModelGetter;
    @Autowired
    ProxyWebClient proxyWebClient;
    @Autowired
    ProviderConfigSupplier providerConfigSupplier;
    @Autowired
    WebTestClient webTestClient;

    /**
     * Runs before the Spring context starts, so both servers are already listening and their ports
     * are known when the settings file is written and passed as the settings property.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port; settingsJson reads it back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            chats.add(exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION) + " " + body);
            var answer = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add(HttpHeaders.CONTENT_TYPE, "application/json");
            // Sends the byte length rather than the string length, because the answer holds
            // multi-byte UTF-8 characters.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The proxy notes each request line and refuses it, so nothing leaves this machine.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        var proxyThread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (var socket = proxy.accept()) {
                    var in = socket.getInputStream();
                    var line = new StringBuilder();
                    // Reads up to the first carriage return, so only the request line is kept,
                    // e.g. CONNECT api.openai.com:443 HTTP/1.1 for a tunnel to an HTTPS host.
                    for (int c = in.read(); c != '\r' && c != -1; c = in.read()) {
                        line.append((char) c);
                    }
                    proxied.add(line.toString());
                    // A 502 reply makes every proxied call fail, which is why the proxy test only
                    // expects an error and then inspects proxied.
                    socket.getOutputStream().write(
                        "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive. Closing the socket in stop() makes accept()
        // throw, and the isClosed check then ends the loop.
        proxyThread.setDaemon(true);
        proxyThread.start();
        var file = Files.createTempFile("settings", ".json");
        // Every section starts with start-token except siliconFlow, whose empty token leaves it
        // unconfigured until the last test saves new settings.
        Files.writeString(file, settingsJson("start-token", ""));
        registry.add("settings", file::toString);
    }

    /**
     * The loop leaves a comma after each section, which stays valid JSON because siliconFlow
     * always follows. openAILike gets the same token plus the local server as base URL, and proxy
     * points at the local socket.
     */
    static String settingsJson(String token, String siliconFlowToken) {
        var providers = new StringBuilder();
        for (var section : List.of("aiHubMix", "openAI", "doubao", "ernie", "deepseek",
            "zhiPuAI")) {
            providers.append("\"%s\":{\"token\":\"%s\"},".formatted(section, token));
        }
        return ("{\"provider\":{%s\"siliconFlow\":{\"token\":\"%s\"},\"openAILike\":{\"token\":"
            + "\"%s\",\"baseUrl\":\"http://127.0.0.1:%d\"}},\"proxy\":{\"host\":\"127.0.0.1\","
            + "\"port\":%d}}").formatted(providers, siliconFlowToken, token,
            server.getAddress().getPort(), proxy.getLocalPort());
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    /**
     * Each provider's client must be found by lower-case name, by type and by an upper-case
     * selector, and all three lookups must return the same instance.
     */
    @Test
    void startBuildsEveryClientAndGetterFindsIt() {
        for (var type : TYPES) {
            var config = new SelectorModelConfig();
            config.setProvider(type.getProviderName().toUpperCase());
            assertThat(aiClientGetter.getChatClient(type.getProviderName())).isNotNull()
                .isSameAs(aiClientGetter.getChatClient(type))
                .isSameAs(aiClientGetter.getChatClient(AiProviderType.from(config)));
        }
        // A known type without a client gives ServerWebInputException, while a name that matches
        // no type fails with IllegalArgumentException.
        assertThatThrownBy(() -> aiClientGetter.getChatClient("inkai"))
            .isInstanceOf(ServerWebInputException.class).hasMessageContaining("提供商不支持或未配置");
        assertThatThrownBy(() -> aiClientGetter.getChatClient("nobody"))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void openAiLikeChatsWithItsBaseUrl() {
        // The openAILike base URL points at the local server, so the request arrives there
        // directly and chats records its path and the start-token bearer.
        var chatClient = aiClientGetter.getChatClient("openailike");

        var answer = chatClient.prompt().user("hi").call().content();

        assertThat(answer).isEqualTo("你好");
        assertThat(chats).last().asString().startsWith("/v1/chat/completions Bearer ")
            .contains("\"content\":\"hi\"");
    }

    @Test
    void ernieChatsThroughQianfanApi() {
        // Built by hand against the local server rather than from settings, so the base URL and
        // key are known in the assertions.
        var api = ErnieAiApi.builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort())
            .apiKey("ernie-key").build();
        var chatClient = ChatClient.builder(ErnieAiChatModel.builder().ernieAiApi(api).build())
            .build();

        // No model option is given, so DEFAULT_MODEL is sent, and the system message keeps its
        // place before the user message.
        var answer = chatClient.prompt().system("be brief").user("hi").call().content();

        assertThat(answer).isEqualTo("你好");
        assertThat(chats).last().asString().startsWith("/v2/chat/completions Bearer ernie-key ")
            .contains("\"model\":\"ernie-3.5-8k\"")
            .contains("{\"role\":\"system\",\"content\":\"be brief\"},{\"role\":\"user\","
                + "\"content\":\"hi\"}");

        // An earlier assistant message and an explicit model option are given, and both must
        // appear in the request body in order.
        chatClient.prompt().messages(new AssistantMessage("earlier")).user("again")
            .options(ChatOptions.builder().model("ernie-4.0-8k").build()).call().content();
        assertThat(chats).last().asString().contains("\"model\":\"ernie-4.0-8k\"")
            .contains("[{\"role\":\"assistant\",\"content\":\"earlier\"},{\"role\":\"user\","
                + "\"content\":\"again\"}]");
    }

    @Test
    void listsModelsWithPagingKeywordSelectorAndSort() {
        // Replaces each model's private webClient with one that answers MODELS without network
        // access and records every request in modelRequests.
        for (var name : List.of("openai", "aihubmix", "siliconflow")) {
            ReflectionTestUtils.setField(providerModelGetter.getProviderModel(name),
                "webClient", fakeModelsClient());
        }
        Function<String, WebTestClient.ResponseSpec> get = uri -> webTestClient.get()
            .uri("/apis/console.api.ai.halo.run/v1alpha1/models/" + uri).exchange();

        // keyword=gpt keeps three of the four models, so total is 3. Pages count from 1, so page 1
        // of size 2 holds GPT-3.5 (created 1) and gpt-4 (created 2).
        get.apply("openai?page=1&size=2&keyword=gpt").expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(3).jsonPath("$.page").isEqualTo(1)
            .jsonPath("$.size").isEqualTo(2)
            .jsonPath("$.items[*].value").isEqualTo(List.of("GPT-3.5", "gpt-4"))
            .jsonPath("$.items[0].label").isEqualTo("GPT-3.5")
            .jsonPath("$.items[0].created").isEqualTo(1);
        // Page 2 holds the one remaining match, gpt-4o.
        get.apply("openai?page=2&size=2&keyword=gpt").expectBody()
            .jsonPath("$.items[*].value").isEqualTo(List.of("gpt-4o"));
        // The selector name=dall-e,gpt-4 keeps two items, ordered by created (gpt-4 is 2, dall-e
        // is 4) rather than by name. The unparsable selector bad adds no condition.
        get.apply("aihubmix?fieldSelector=name=dall-e,gpt-4&fieldSelector=bad").expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[*].value").isEqualTo(List.of("gpt-4", "dall-e"));
        // Provider names match in any case, and keyword and selector both apply: gpt-4o passes the
        // selector but not keyword x, so total is 0.
        get.apply("OpenAI?fieldSelector=name=gpt-4o&keyword=x").expectBody()
            .jsonPath("$.total").isEqualTo(0);
        // siliconFlow's token is still empty here, so the endpoint answers 400 with the message
        // from the error attributes and sends no request.
        get.apply("siliconflow").expectStatus().isBadRequest().expectBody()
            .jsonPath("$.message").isEqualTo("请先配置硅基流动 API Key");
        // A provider name with no model list also gives 400.
        get.apply("nobody").expectStatus().isBadRequest();

        // The paged openai list was fetched once and kept; siliconflow sent nothing.
        assertThat(modelRequests).extracting(request -> request.url().toString())
            .containsExactly("https://api.openai.com/v1/models",
                "https://api.aihubmix.com/v1/models");
        // The token is start-token, read from the settings file when the list was fetched.
        assertThat(modelRequests.get(0).headers().getFirst(HttpHeaders.AUTHORIZATION))
            .isEqualTo("Bearer start-token");
    }

    /**
     * Every call records the request and returns MODELS with status 200, whatever the URL.
     */
    static WebClient fakeModelsClient() {
        return WebClient.builder().exchangeFunction(request -> {
            modelRequests.add(request);
            return Mono.just(ClientResponse.create(HttpStatus.OK)
                .header(HttpHeaders.CONTENT_TYPE, "application/json").body(MODELS).build());
        }).build();
    }

    @Test
    void proxyCarriesModelListAndStreamingChats() {
        // Built with the real ProxyWebClient, so the fetch is sent to the local proxy, whose 502
        // makes block() throw.
        var openAiModel = new OpenAIModel(proxyWebClient, providerConfigSupplier);
        assertThatThrownBy(() -> openAiModel.listModels().block()).isNotNull();
        // Local addresses bypass the proxy, so this OpenAI-compatible server is a remote name.
        var remote = new ProviderConfig();
        remote.setOpenAILike(new ProviderConfig.OpenAILikeProvider());
        remote.getOpenAILike().setToken("key");
        remote.getOpenAILike().setBaseUrl("https://openailike.test");
        // A mocked supplier gives this client its own settings, so the shared settings file and
        // the beans built from it stay unchanged.
        var supplier = Mockito.mock(ProviderConfigSupplier.class);
        Mockito.when(supplier.get()).thenReturn(Mono.just(remote));
        var openAiLike = new OpenAiLikeClient(supplier, proxyWebClient);
        // This client is not a Spring bean here, so afterPropertiesSet is called by hand to build
        // its chat client.
        openAiLike.afterPropertiesSet();
        for (var chatClient : List.of(aiClientGetter.getChatClient("openai"),
            aiClientGetter.getChatClient("deepseek"), aiClientGetter.getChatClient("zhipuai"),
            openAiLike.getChatClient())) {
            // blockLast subscribes to each stream; the proxy's refusal surfaces as an error, and
            // only the CONNECT lines left in proxied are checked.
            var stream = chatClient.prompt().user("hi").stream().content();
            assertThatThrownBy(stream::blockLast).isNotNull();
        }

        // Only containment is checked, since the order of proxy connections is not fixed.
        assertThat(proxied).contains("CONNECT api.openai.com:443 HTTP/1.1",
            "CONNECT api.deepseek.com:443 HTTP/1.1", "CONNECT open.bigmodel.cn:443 HTTP/1.1",
            "CONNECT openailike.test:443 HTTP/1.1");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void savedSettingsRebuildEveryClientAndReachModels() {
        // Keeps the current instances so the await below can detect rebuilt clients by identity.
        Map<AiProviderType, ChatClient> before = TYPES.stream()
            .collect(Collectors.toMap(type -> type, aiClientGetter::getChatClient));

        // Both tokens become new-token, which also gives siliconFlow a configured section.
        webTestClient.put().uri("/settings").header(HttpHeaders.CONTENT_TYPE, "application/json")
            .bodyValue(settingsJson("new-token", "new-token")).exchange()
            .expectStatus().isNoContent();

        // The clients are rebuilt after the response returns, so the test polls until every type's
        // instance has changed.
        await().untilAsserted(() -> assertThat(TYPES)
            .allMatch(type -> aiClientGetter.getChatClient(type) != before.get(type)));
        // The rebuilt openAILike client must send the saved token.
        aiClientGetter.getChatClient("openailike").prompt().user("hi").call().content();
        assertThat(chats).last().asString().startsWith("/v1/chat/completions Bearer new-token ");

        ReflectionTestUtils.setField(providerModelGetter.getProviderModel("siliconflow"),
            "webClient", fakeModelsClient());
        // With neither page nor size given, the response reports page 0 and holds all four items.
        webTestClient.get().uri("/apis/console.api.ai.halo.run/v1alpha1/models/siliconflow")
            .exchange().expectStatus().isOk().expectBody().jsonPath("$.total").isEqualTo(4)
            .jsonPath("$.page").isEqualTo(0).jsonPath("$.items.length()").isEqualTo(4);
        // The siliconflow list is now fetched with the saved token.
        assertThat(modelRequests).last().extracting(request -> request.headers()
            .getFirst(HttpHeaders.AUTHORIZATION)).isEqualTo("Bearer new-token");
    }
}
