package run.halo.ai.models;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * The query parameters of a model list request: page, size (both 0 when absent), keyword and the
 * repeatable fieldSelector.
 */
@Getter
public class ModelQuery {
    private final int page;
    private final int size;
    private final String keyword;
    private final List<String> fieldSelector;

    public ModelQuery(ServerRequest request) {
        var params = request.queryParams();
        this.page = NumberUtils.toInt(params.getFirst("page"));
        this.size = NumberUtils.toInt(params.getFirst("size"));
        this.keyword = params.getFirst("keyword");
        this.fieldSelector = params.get("fieldSelector");
    }
}
