/* Stand-in for the TTNet raw response: status code and headers. */
package com.bytedance.retrofit2

import http.Header

class RawResponse(val statusCode: Int, val headers: List<Header>)
