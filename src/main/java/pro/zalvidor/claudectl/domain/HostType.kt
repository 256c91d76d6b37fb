package pro.zalvidor.claudectl.domain

/**
 * Kind of host.
 */
enum class HostType { SERVER, HOME_PC }
