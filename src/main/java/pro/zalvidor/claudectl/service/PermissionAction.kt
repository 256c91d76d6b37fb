package pro.zalvidor.claudectl.service

/**
 * What the system permission notification offers for a pending request; see
 * [PermissionNotificationActions.allowFromShade] for when ALLOW is offered.
 */
internal enum class PermissionAction { ALLOW, DENY }
