package run.halo.ai.models;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One model of a provider's list: label and value are the model id, created its Unix time.
 */
@Data
@AllArgsConstructor
public class ModelListItem {
    private String label;
    private String value;
    private int created;
}
