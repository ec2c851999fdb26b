package es.lorvevio.buzoneo.ui

// Default content type for list items: none.
object SupervisorItemsContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
