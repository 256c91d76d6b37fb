package pro.zalvidor.claudectl.ui.screens.autoapprove

/** Content type reported for every list item: none. */
private val AutoApproveContentType = { _: Any? -> null }
