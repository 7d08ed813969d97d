/* Stand-in for the effect platform SDK's model file kinds. */
package com.ss.ugc.effectplatform.model.algorithm

enum class FetchModelType { ZIP, FILE }
