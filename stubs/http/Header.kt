/* Stand-in for the TTNet header type: one name and value. */
package http

data class Header(val key: String, val value: String)
