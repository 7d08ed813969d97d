/*
 * Gives AccountState the second name LoginState within package account.
 */
package account

typealias LoginState = AccountState
