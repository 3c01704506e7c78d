package run.halo.ai.supplier;

import lombok.Data;

/**
 * A provider chosen in a form, by its provider name.
 */
@Data
public class SelectorModelConfig {
    private String provider;
}
