/*
 * Serves a GET route that returns the models of one named AI provider as a paged ListResult. The
 * handler resolves the provider through ProviderModelGetter and fetches its full list.
 * paginateList then filters that list by an optional name field selector and a keyword prefix,
 * sorts it by creation time and slices out the requested page.
 */
package run.halo.ai.models;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.router.selector.SelectorConverter;

@Component
@RequiredArgsConstructor
@Slf4j
public class ModelEndpoint implements CustomEndpoint {
    private final ProviderModelGetter modelGetter;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = groupVersion().toString();
        return SpringdocRouteBuilder.route()
            .GET("/models/{provider}",
                this::listModelsByProvider,
                builder -> builder.operationId("list models by provider")
                    .description("获取指定 AI 服务商的模型列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(
                            ListResult.generateGenericClass(ModelListItem.class)
                        )))
            .build();
    }

    private Mono<ServerResponse> listModelsByProvider(ServerRequest request) {
        var providerName = request.pathVariable("provider");
        // An unknown provider throws here while the chain is being built, rather than as an error
        // emitted by the returned Mono.
        var providerModel = modelGetter.getProviderModel(providerName);

        var modelQuery = new ModelQuery(request);

        return providerModel.listModels()
            .flatMap(items -> paginateList(items, modelQuery))
            .flatMap(vo -> ServerResponse.ok().bodyValue(vo));
    }

    private Mono<ListResult<ModelListItem>> paginateList(List<ModelListItem> items,
                                                         ModelQuery query) {
        // An empty list returns page, size and total all set to zero, ignoring the requested page
        // and size.
        if (items.isEmpty()) {
            return Mono.just(new ListResult<>(0, 0, 0L, List.of()));
        }
        List<ModelListItem> filteredItems = new ArrayList<>(items);

        var selectorConverter = new SelectorConverter();
        // support field selector for name
        var fieldQuery = Optional.ofNullable(query.getFieldSelector())
            .map(selectors -> selectors.stream()
                .map(selectorConverter::convert)
                .filter(Objects::nonNull)
                .filter(selector -> selector.key().equalsIgnoreCase("name"))
                .findAny()
            );
        // The outer Optional is empty when no field selector was sent. The inner one is empty when
        // no selector has the key name in any letter case. Selectors that convert to null are
        // dropped, and if there are several name selectors, any one of them is used.
        if (fieldQuery.isPresent()) {
            var selectorCriteria = fieldQuery.get();
            if (selectorCriteria.isPresent()) {
                // Value membership here is case-sensitive, unlike the keyword filter below.
                Set<String> values = selectorCriteria.get().values();
                filteredItems = filteredItems.stream()
                    .filter(item -> values.contains(item.getValue())).toList();
            }
        }

        var keyword = query.getKeyword();
        var page = query.getPage();
        var size = query.getSize();
        // filter items if keyword is not blank
        if (StringUtils.isNotBlank(keyword)) {
            // This is a case-insensitive prefix match on the value: keyword abc keeps ABC-1 but
            // not x-abc.
            filteredItems = filteredItems.stream()
                .filter(item -> item.getValue().toLowerCase()
                    .startsWith(keyword.toLowerCase()))
                .toList();
        }
        var total = filteredItems.size();
        // Pages count from 1, and values below 1 act as page 1. Example: 25 items, page 3 and size
        // 10 give indexes 20 to 25, so five items; page 4 clamps both indexes to 25 and returns
        // none.
        var fromIndex = Math.min(Math.max(0, page - 1) * size, total);
        var toIndex = Math.min(fromIndex + size, total);
        // Size 0 disables paging: fromIndex is 0 and every filtered item is returned.
        if (size == 0) {
            toIndex = total;
        }
        // Sorting by created in ascending order comes before slicing, so pages follow creation
        // order.
        filteredItems = filteredItems.stream()
            .sorted(Comparator.comparing(ModelListItem::getCreated))
            .toList()
            .subList(fromIndex, toIndex);
        // The requested page and size are echoed back together with the filtered total.
        return Mono.just(new ListResult<>(page, size, total, filteredItems));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ai.halo.run/v1alpha1");
    }
}
