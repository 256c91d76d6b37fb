/*
 * Content-type function that ignores its item and always returns null.
 */
package pro.zalvidor.claudectl.ui.screens.rules

object NullContentTypeFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
