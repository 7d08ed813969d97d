/* Stand-in for the effect platform SDK's HTTP methods. */
package com.ss.ugc.effectplatform.bridge.network

enum class HTTPMethod { GET, POST }
