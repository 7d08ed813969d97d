/*
 * Lets code in package threading reach the one shared executor holder.
 */
package threading

typealias ExecutorHolder = executor.ExecutorHolder
