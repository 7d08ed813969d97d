/*
 * Stand-in for the effect platform's retrofit-style request annotations, which no registry
 * serves. They mark the parts of a StreamingApi call; DefaultCreateApi implements that interface
 * directly, so nothing reads them at run time.
 */
package api

@Target(AnnotationTarget.FUNCTION)
annotation class GET

@Target(AnnotationTarget.FUNCTION)
annotation class POST

@Target(AnnotationTarget.FUNCTION)
annotation class Streaming

@Target(AnnotationTarget.FUNCTION)
annotation class FormUrlEncoded

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Query

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Path

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Url

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class HeaderList

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Field

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Body
