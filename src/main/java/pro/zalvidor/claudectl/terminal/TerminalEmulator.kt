package pro.zalvidor.claudectl.terminal

private fun CharAttributes.orNull(): CharAttributes? = if (isPlain()) null else this
