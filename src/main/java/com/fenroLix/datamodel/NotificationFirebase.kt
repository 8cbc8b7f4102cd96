/*
 * A plain mutable holder; both values stay null until a caller assigns them.
 */
package com.fenroLix.datamodel

/**
 * Service id and action taken from the extras of a tapped push notification.
 */
class NotificationFirebase {
    var idService: String? = null
    var action: String? = null
}
