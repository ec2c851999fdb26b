/*
 * Content-type function that returns null for every item, whatever it is.
 */
package es.lorvevio.buzoneo.ui

internal val NULL_CONTENT_TYPE: (Any?) -> Any? = { null }
