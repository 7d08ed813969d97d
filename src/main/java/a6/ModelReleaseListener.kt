/*
 * Makes asrmodel's no-argument model release callback type usable from package a6.
 */
package a6

typealias ModelReleaseListener = asrmodel.ModelReleaseListener
