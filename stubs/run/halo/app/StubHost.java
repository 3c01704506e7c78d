/*
 * Runs the plug-in inside a small Spring Boot application. One settings document, held in an
 * atomic reference, is shared by the fetcher and the PUT route, so each PUT replaces every group
 * at once for later fetches. A group missing from the document gives an empty Mono, because
 * fromCallable treats a null result as empty. Plug-ins are started only after the context is
 * ready.
 */
package run.halo.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Stand-in for the host program: loads the plug-in from run.halo.ai, starts its main class, mounts
 * its endpoints under /apis/{group}/{version}, serves its settings from the JSON file named by
 * --settings (one object per group) and, on PUT /settings, stores new settings and publishes
 * PluginConfigUpdatedEvent.
 */
@SpringBootApplication(scanBasePackages = "run.halo.ai")
@EnableAsync(proxyTargetClass = true)
public class StubHost {
    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final AtomicReference<ObjectNode> settings = new AtomicReference<>();

    public static void main(String[] args) {
        SpringApplication.run(StubHost.class, args);
    }

    @Bean
    PluginContext pluginContext() {
        return new PluginContext("ai");
    }

    @Bean
    ReactiveSettingFetcher settingFetcher(@Value("${settings}") Path file) throws Exception {
        settings.set((ObjectNode) mapper.readTree(Files.readString(file)));
        return new ReactiveSettingFetcher() {
            @Override
            public <T> Mono<T> fetch(String group, Class<T> clazz) {
                return Mono.fromCallable(() -> settings.get().get(group))
                    .map(node -> mapper.convertValue(node, clazz));
            }
        };
    }

    @Bean
    RouterFunction<ServerResponse> hostRoutes(List<CustomEndpoint> endpoints,
        ApplicationEventPublisher publisher) {
        var routes = RouterFunctions.route()
            .PUT("/settings", request -> request.bodyToMono(ObjectNode.class)
                .doOnNext(settings::set)
                .doOnNext(node -> publisher.publishEvent(new PluginConfigUpdatedEvent(this)))
                .then(ServerResponse.noContent().build()));
        endpoints.forEach(endpoint -> routes.add(RouterFunctions.nest(
            RequestPredicates.path("/apis/" + endpoint.groupVersion()), endpoint.endpoint())));
        return routes.build();
    }

    /**
     * Errors answer with their message, as the host's do.
     */
    @Bean
    DefaultErrorAttributes errorAttributes() {
        return new DefaultErrorAttributes() {
            @Override
            public Map<String, Object> getErrorAttributes(ServerRequest request,
                ErrorAttributeOptions options) {
                return super.getErrorAttributes(request,
                    options.including(ErrorAttributeOptions.Include.MESSAGE));
            }
        };
    }

    @EventListener(ApplicationReadyEvent.class)
    void startPlugins(ApplicationReadyEvent event) {
        event.getApplicationContext().getBeansOfType(BasePlugin.class).values()
            .forEach(BasePlugin::start);
    }
}
