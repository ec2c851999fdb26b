/*
 * Adapts an item-based key function to lazy-list indices by looking up the item at each index.
 */
package es.lorvevio.buzoneo.ui

internal class SupervisorWorkerKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
