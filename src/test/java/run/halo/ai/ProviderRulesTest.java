/*
 * Checks two rules without starting Spring: looking up a provider whose settings section is
 * absent, and what AbstractCacheProviderModel keeps. The first test wires one OpenAiClient into
 * AiClientGetter through a static bean factory. The second counts doListModels calls on an
 * anonymous subclass.
 */
package run.halo.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.models.AbstractCacheProviderModel;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.providers.AiClientGetter;
import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.openai.OpenAiClient;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;

class ProviderRulesTest {

    @Test
    void providerWithoutSectionHasNoChatClient() {
        var supplier = Mockito.mock(ProviderConfigSupplier.class);
        // An empty ProviderConfig leaves every section, openAI included, null.
        Mockito.when(supplier.get()).thenReturn(Mono.just(new ProviderConfig()));
        var openAiClient = new OpenAiClient(supplier, Mockito.mock(ProxyWebClient.class));
        // Called by hand in place of the container's lifecycle.
        openAiClient.afterPropertiesSet();
        var beans = new StaticListableBeanFactory(Map.of("openai", openAiClient));
        var getter = new AiClientGetter(beans.getBeanProvider(AiClientProvider.class));

        // The mixed-case name still finds the provider. Because it has no client, the lookup
        // throws ServerWebInputException asking for the provider to be configured in the plug-in's
        // back end.
        assertThatThrownBy(() -> getter.getChatClient("OpenAI"))
            .isInstanceOf(ServerWebInputException.class)
            .hasMessageContaining("提供商未配置，请前往插件后台配置。");
    }

    @Test
    void cacheKeepsSuccessButNoError() {
        var calls = new AtomicInteger();
        var model = new AbstractCacheProviderModel() {
            @Override
            public Mono<List<ModelListItem>> doListModels() {
                // The first call fails and every later one succeeds with created set to the call
                // count, so created shows which call produced the list.
                return calls.incrementAndGet() == 1 ? Mono.error(new IllegalStateException("down"))
                    : Mono.just(List.of(new ModelListItem("m", "m", calls.get())));
            }

            @Override
            public String getProviderName() {
                return "test";
            }
        };

        // The error is not kept, so the second subscription calls doListModels again and gets
        // created 2.
        assertThatThrownBy(() -> model.listModels().block()).hasMessage("down");
        assertThat(model.listModels().block()).extracting(ModelListItem::getCreated)
            .containsExactly(2);
        // The third subscription is served from the five-minute cache: it still shows created 2,
        // and calls stays at 2.
        assertThat(model.listModels().block()).extracting(ModelListItem::getCreated)
            .containsExactly(2);
        assertThat(calls).hasValue(2);
    }
}
