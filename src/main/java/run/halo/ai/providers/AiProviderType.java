/*
 * Lists the supported AI providers, ties each to the name stored by the plugin settings form, and
 * maps those names back to constants.
 */
package run.halo.ai.providers;

import lombok.Getter;

import run.halo.ai.supplier.SelectorModelConfig;

@Getter
public enum AiProviderType {
    AIHUBMIX("aihubmix"),
    SILICONFLOW("siliconflow"),
    OPENAILIKE("openailike"),
    OPENAI("openai"),
    DOUBAO("doubao"),
    ERNIE("ernie"),
    INKAI("inkai"),
    DEEPSEEK("deepseek"),
    ZHIPU("zhipuai");

    // provider name 不能随便取。要根据表单设置的 provider name 来取值
    private final String providerName;

    AiProviderType(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Matching ignores case, so "DeepSeek" resolves to DEEPSEEK, but the whole name must match:
     * "zhipu" fails because the stored name is "zhipuai". A null or unknown name throws
     * IllegalArgumentException.
     */
    static AiProviderType fromProviderName(String providerName) {
        for (AiProviderType type : values()) {
            if (type.getProviderName().equalsIgnoreCase(providerName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的 AI 提供商类型: " + providerName);
    }

    public static AiProviderType from(SelectorModelConfig modelConfig) {
        return AiProviderType.fromProviderName(modelConfig.getProvider());
    }
}
