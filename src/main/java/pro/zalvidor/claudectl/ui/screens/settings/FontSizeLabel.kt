package pro.zalvidor.claudectl.ui.screens.settings

/** "14 sp" — same across all languages, no resources needed. */
fun fontSizeLabel(size: Int): String = "$size sp"
