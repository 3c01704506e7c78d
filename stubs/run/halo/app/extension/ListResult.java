package run.halo.app.extension;

import java.util.List;

/**
 * Stand-in for the host's type: one page of items, with the total before paging.
 */
public record ListResult<T>(int page, int size, long total, List<T> items) {

    /**
     * The host builds a typed class for the API docs; the raw class serves here.
     */
    public static Class<?> generateGenericClass(Class<?> type) {
        return ListResult.class;
    }
}
