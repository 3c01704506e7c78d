package run.halo.ai;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Gives WebClient builders that send through the HTTP proxy of the "proxy" settings group.
 */
@Component
@RequiredArgsConstructor
public class ProxyWebClient {
    static final String GROUP = "proxy";

    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Reads the proxy settings at each call; without a host and port the builder is a plain one.
     */
    public WebClient.Builder getWebClientBuilder() {
        return settingFetcher.fetch(GROUP, ProxyConfig.class)
            .filter(proxy -> StringUtils.isNotBlank(proxy.getHost()) && proxy.getPort() != null)
            .map(proxy -> HttpClient.create().proxy(spec -> spec.type(ProxyProvider.Proxy.HTTP)
                .host(proxy.getHost())
                .port(proxy.getPort())))
            .map(httpClient -> WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient)))
            .blockOptional()
            .orElseGet(WebClient::builder);
    }

    @Data
    public static class ProxyConfig {
        private String host;
        private Integer port;
    }
}
