/*
 * Describes a notification by id, title, icon value and theme colour, with an optional connected
 * message. The secondary constructor and the Builder's secondary constructor only add that
 * message. build passes the message on when present, so a built notification has a message exactly
 * when its builder was given one.
 */
package com.lorrovia.core.models

class AtomNotification(
        var notificationId: Int,
        var notificationTitle: String,
        var notificationIcon : Int,
        var themeColor : Int
) {
        var notificationConnectedMessage: String? = null

        constructor(notificationId: Int, notificationTitle: String, notificationConnectedMessage : String, notificationIcon: Int, themeColor: Int) : this(notificationId, notificationTitle, notificationIcon, themeColor){
                this.notificationConnectedMessage = notificationConnectedMessage
        }

        /**
         * All four required values are fixed when the builder is constructed; the builder has no
         * setters.
         */
        class Builder(private var notificationId: Int, private var notificationTitle: String,  private var notificationIcon : Int, private var themeColor : Int) {

                // Notification Content.
                private var notificationConnectedMessage: String? = null

                constructor(notificationId: Int, notificationTitle: String, notificationConnectedMessage: String, notificationIcon: Int, themeColor: Int) : this(notificationId, notificationTitle, notificationIcon, themeColor) {
                        this.notificationConnectedMessage = notificationConnectedMessage
                }

                fun build(): AtomNotification {
                        notificationConnectedMessage?.let { return AtomNotification(notificationId, notificationTitle, it, notificationIcon, themeColor) }
                                ?: return AtomNotification(notificationId, notificationTitle, notificationIcon, themeColor)
                }
        }
}
