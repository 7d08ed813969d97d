/* Stand-in for the TTNet response body: its stream and length (-1 when unknown). */
package content

import java.io.InputStream

class ResponseBody(private val stream: InputStream, private val length: Long) {
    fun input(): InputStream = stream

    fun length(): Long = length
}
