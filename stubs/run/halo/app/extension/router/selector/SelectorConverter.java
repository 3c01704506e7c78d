package run.halo.app.extension.router.selector;

import java.util.Arrays;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;

/**
 * Stand-in for the host's type: parses "key=value" and "key=v1,v2" selectors, and gives null for
 * anything else.
 */
public class SelectorConverter implements Converter<String, SelectorConverter.SelectorCriteria> {

    @Override
    public SelectorCriteria convert(String selector) {
        var parts = selector.split("=", -1);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            return null;
        }
        var values = Set.copyOf(Arrays.asList(parts[1].split(",")));
        return new SelectorCriteria(parts[0].trim(), values);
    }

    public record SelectorCriteria(String key, Set<String> values) {
    }
}
