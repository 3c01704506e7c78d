/*
 * Binds the provider settings group. Each section carries a token, and the openAILike section also
 * carries a base URL.
 */
package run.halo.ai.supplier;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * The "provider" settings group: one section per provider. A section the settings lack is null.
 */
@Data
public class ProviderConfig {
    private Provider aiHubMix;
    private Provider siliconFlow;
    private OpenAILikeProvider openAILike;
    private Provider openAI;
    private Provider doubao;
    private Provider ernie;
    private Provider deepseek;
    private Provider zhiPuAI;

    @Data
    public static class Provider {
        private String token;

        /**
         * Counts as configured only when the token has non-whitespace text; null, empty or blank
         * tokens give false.
         */
        public boolean isConfigured() {
            return StringUtils.isNotBlank(token);
        }
    }

    /**
     * Setting callSuper to true makes equals and hashCode compare the inherited token as well as
     * baseUrl.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class OpenAILikeProvider extends Provider {
        private String baseUrl;
    }
}
