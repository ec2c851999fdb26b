/*
 * Adapts an item-based content-type function to lazy-list indices by looking up the item at each
 * index.
 */
package es.lorvevio.buzoneo.ui

internal class SupervisorAlertContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
