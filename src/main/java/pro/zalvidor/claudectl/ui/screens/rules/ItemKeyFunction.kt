/*
 * Turns a per-item key lambda into an index lookup, and an out-of-range index throws.
 */
package pro.zalvidor.claudectl.ui.screens.rules

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
