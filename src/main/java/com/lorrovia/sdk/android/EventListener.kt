package com.lorrovia.sdk.android

import androidx.annotation.StringDef
import com.lorrovia.core.exceptions.AtomException

/**
 * This is the [EventListener] contract through which analytics events are communicated
 * within [EventListener.onAnalyticsEvent].
 */
public interface EventListener {

    /**
     * With StringDef, lint accepts only the listed constants for annotated String parameters. A
     * new event constant must also be added here, or lint flags callers that pass it.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(
        AnalyticsUnableToConnectEvent,
        AnalyticsConnectedEvent,
        AnalyticsUnableToBrowseEvent,
        AnalyticsVPNAttemptFailed,
        AnalyticsApiErrorEvent,
        AnalyticsCancelledEvent,
        AnalyticsCancelFailedEvent,
        AnalyticsConnectEvent,
        AnalyticsDisconnectedEvent
    )
    /**
     * Applied to the event parameter of onAnalyticsEvent so only these event names are passed.
     */
    annotation class AtomAnalyticsEvent

    /**
     * Delivers an analytics event. The accompanying [AtomException] and [ConnectionDetails] may be null.
     */
    fun onAnalyticsEvent(@AtomAnalyticsEvent event : String, atomException: AtomException?, connectionDetails: ConnectionDetails?)


    /**
     * Each value equals its constant name. Listeners match on these strings, so renaming a value
     * changes what existing listeners receive even if the constant name stays.
     */
    companion object{
        public const val AnalyticsUnableToConnectEvent = "AnalyticsUnableToConnectEvent"

        /**
         * Indicates that the library has established connection to the vpn.
         */
        public const val AnalyticsConnectedEvent = "AnalyticsConnectedEvent"

        public const val AnalyticsUnableToBrowseEvent = "AnalyticsUnableToBrowseEvent"

        /**
         * Indicates that a VPN connection attempt has failed.
         */
        public const val AnalyticsVPNAttemptFailed = "AnalyticsVPNAttemptFailed"

        /**
         * Indicates that an API error has occurred.
         */
        public const val AnalyticsApiErrorEvent = "AnalyticsApiErrorEvent"

        /**
         * Indicates the library has cancelled the ongoing vpn tunnel creating process successfully
         */
        public const val AnalyticsCancelledEvent = "AnalyticsCancelledEvent"
        /**
         * Indicates the library has failed to cancel the ongoing vpn tunnel creating process
         */
        public const val AnalyticsCancelFailedEvent = "AnalyticsCancelFailedEvent"
        /**
         * Indicates the library has started creating a connection
         */
        public const val AnalyticsConnectEvent = "AnalyticsConnectEvent"
        /**
         * Indicates the library has been disconnected successfully
         */
        public const val AnalyticsDisconnectedEvent = "AnalyticsDisconnectedEvent"
    }

}
