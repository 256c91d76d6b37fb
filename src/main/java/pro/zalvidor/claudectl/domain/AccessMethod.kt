package pro.zalvidor.claudectl.domain

/**
 * How a host is reached from outside.
 *
 * - [DIRECT] — SSH straight to the host.
 * - [DDNS] — reached by a dynamic-DNS hostname.
 * - [OVERLAY] — reached over an overlay network.
 * - [VPS_TUNNEL] — reached through a tunnel via a VPS.
 */
enum class AccessMethod {
    /**
     * A new entry gets publishesSshPort false unless the getter below is changed to include it.
     */
    DIRECT, DDNS, OVERLAY, VPS_TUNNEL;

    /** True when the SSH port is published (DDNS only). */
    val publishesSshPort: Boolean get() = this == DDNS
}
