/*
 * Lets code in package util refer to units.DpUtils by this simple name.
 */
package util

typealias DpUtils = units.DpUtils
