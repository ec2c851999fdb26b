package es.lorvevio.buzoneo.ui

/**
 * Gives every item the same null content type.
 */
private val NULL_CONTENT_TYPE: (Any?) -> Any? = { null }
