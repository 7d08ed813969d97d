/*
 * Offline speech models, each paired with a fixed resource name string that is set in the
 * constructor and returned unchanged by getResourceName.
 */
package com.bytedance.android.input.speech.offline_model.api;

/** 离线模型及其资源名称。 */
public enum OfflineModel {

    /** 基础模型。 */
    BASIC("acllmtest"),

    /** 增强模型。 */
    ENHANCED("ime_asr_enhanced");

    private final String resourceName;

    OfflineModel(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * @return 资源名称
     */
    public String getResourceName() {
        return resourceName;
    }
}
