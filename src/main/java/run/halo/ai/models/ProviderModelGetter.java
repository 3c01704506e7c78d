/*
 * Looks up, among all ProviderModel beans, the one whose provider name equals the given name
 * ignoring case, and returns any match. When none matches, it throws ServerWebInputException with
 * a message for the caller.
 */
package run.halo.ai.models;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

@Component
@AllArgsConstructor
public class ProviderModelGetter {
    private final ObjectProvider<ProviderModel> providerModels;

    public ProviderModel getProviderModel(String providerName) {
        return providerModels.stream()
            .filter(providerModel ->
                providerModel.getProviderName().equalsIgnoreCase(providerName))
            .findAny()
            .orElseThrow(() -> new ServerWebInputException("未查询到指定的模型提供商"));
    }
}
