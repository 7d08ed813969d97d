/*
 * Lets code in package executors reach the one shared executor holder.
 */
package executors

typealias ExecutorHolder = executor.ExecutorHolder
