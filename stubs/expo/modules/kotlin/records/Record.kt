// Stand-in for Expo's Kotlin runtime: a record the JS bridge fills field by field.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Field
