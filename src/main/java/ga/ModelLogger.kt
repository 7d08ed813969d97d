/*
 * Lets code in package ga write the offline model's log lines.
 */
package ga

typealias ModelLogger = logging.ModelLogger
