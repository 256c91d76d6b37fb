/*
 * Decides which buttons a permission notification offers; of builds the list from the
 * allowFromShade rule.
 */
package pro.zalvidor.claudectl.service

internal object PermissionNotificationActions {
    fun of(blockedByStopList: Boolean, appLockOn: Boolean, canRequireUnlock: Boolean): List<PermissionAction> =
        buildList {
            if (allowFromShade(blockedByStopList, appLockOn, canRequireUnlock)) {
                add(PermissionAction.ALLOW)
            }
            add(PermissionAction.DENY)
        }

    /**
     * Example: not on the stop list, App Lock on, unlock unavailable gives false, so of returns
     * only DENY, which is always added.
     */
    fun allowFromShade(blockedByStopList: Boolean, appLockOn: Boolean, canRequireUnlock: Boolean): Boolean =
        !blockedByStopList && (!appLockOn || canRequireUnlock)

    /** ALLOW from the shade requires device unlock whenever App Lock is on. */
    fun allowRequiresUnlock(appLockOn: Boolean): Boolean = appLockOn
}
