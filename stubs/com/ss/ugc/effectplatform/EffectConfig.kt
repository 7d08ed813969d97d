/* Stand-in for the effect platform SDK's configuration: the model file environments. */
package com.ss.ugc.effectplatform

class EffectConfig {
    enum class ModelFileEnv { TEST, ONLINE }
}
