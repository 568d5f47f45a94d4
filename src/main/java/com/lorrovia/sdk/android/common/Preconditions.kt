/*
 * Argument checks that the SDK calls before acting on caller input. Each check either returns
 * normally, often handing back the value it checked, or throws AtomValidationException. That
 * exception carries an error code, the message Errors gives for that code, and a cause: a
 * NullPointerException or IllegalArgumentException naming the argument, or an empty
 * IllegalArgumentException. No state is shared between calls, so the checks can run in any order;
 * the protocol check builds its fixed local list anew on each call.
 */
package com.lorrovia.sdk.android.common

import android.text.TextUtils
import com.lorrovia.core.exceptions.AtomValidationException
import com.lorrovia.core.models.Channel
import com.lorrovia.core.models.City
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Protocol
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.InventoryProtocol
import com.lorrovia.sdk.android.ServerFilter
import java.util.regex.Pattern

class Preconditions {

    companion object Conditions {
        @Throws(AtomValidationException::class)
        fun <T> checkNotNull(reference: T?, name: String, errorCode: Int): T {
            if (reference == null) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), NullPointerException(
                        "Argument '$name' cannot be null"
                    )
                )
            }

            return reference
        }

        @Throws(AtomValidationException::class)
        fun checkNotEmpty(reference: String?, name: String, errorCode: Int): String {
            // Leading and trailing control characters and spaces do not count as content
            val isNullOrStrippedString = if (reference == null) {
                true
            } else {
                // Characters at or below the space character, such as tabs and newlines, are
                // stripped, so "  \t" counts as empty while " a " passes.
                reference.trim { it <= ' ' }.isEmpty()
            }
            if (isNullOrStrippedString) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                        "Argument '$name' cannot be null or empty"
                    )
                )
            }
            // The original untrimmed string is returned, so " a " comes back as " a ", not "a".
            return reference!!
        }

        @Throws(AtomValidationException::class)
        fun checkValidChannel(channel: Channel?, name: String, errorCode: Int): Channel? {
            // Only a positive id lets the channel through; an id of zero or less throws with the
            // caller's error code.
            if (channel!!.id!! > 0) {
                return channel
            }
            throw AtomValidationException(
                errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                    "Argument '$name' cannot be null"
                )
            )
        }

        @Throws(AtomValidationException::class)
        fun checkValidProtocol(protocol: Protocol?, name: String, errorCode: Int): Protocol? {
            // TextUtils.isEmpty treats both null and zero length as empty, so a Protocol passes if
            // either its protocol or its name has any text.
            if (protocol == null || (TextUtils.isEmpty(protocol.protocol) && TextUtils.isEmpty(protocol.name))) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                        "Argument '$name' cannot be null"
                    )
                )
            }
            return protocol
        }

        @Throws(AtomValidationException::class)
        fun checkValidRecommendedProtocol(
            protocol: Protocol?,
            name: String,
            errorCode: Int
        ): Protocol? {
            // Applies the same rule as checkValidProtocol: a non-null Protocol passes when
            // protocol or name is non-empty.
            if (protocol == null || (TextUtils.isEmpty(protocol.protocol) && TextUtils.isEmpty(protocol.name))) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                        "Argument '$name' cannot be null"
                    )
                )
            }
            return protocol
        }

        @Throws(AtomValidationException::class)
        fun checkProtocolSupport(protocolList: List<Protocol>?, givenProtocol: Protocol?) {
            val localProtocol: List<Protocol> = getLocalProtocols()
            val supportedProtocols = protocolList ?: localProtocol
            // A missing list or missing protocol reports 5042, the same code as an unknown
            // protocol, so callers cannot tell these cases apart.
            if (protocolList == null || givenProtocol == null) {
                throw AtomValidationException(
                    5042,
                    Errors.getErrorMessage(5042),
                    IllegalArgumentException()
                )
            } else {
                // Membership is checked first against the built-in TCP/UDP/IKEV list and then
                // against the caller's list, both through Protocol's equals. For example, UDP
                // offered with a list holding only TCP passes the first test and fails the second
                // with 5061.
                if (!localProtocol.contains(givenProtocol)) {
                    throw AtomValidationException(
                        5042,
                        Errors.getErrorMessage(5042),
                        IllegalArgumentException()
                    )
                } else if (!supportedProtocols.contains(givenProtocol)) {
                    throw AtomValidationException(
                        5061,
                        Errors.getErrorMessage(5061),
                        IllegalArgumentException()
                    )
                }
            }
        }

        @Throws(AtomValidationException::class)
        fun checkMultiPortProtocolSupport(protocol: InventoryProtocol?, manualPort: Int?) {
            // A null protocol skips the check entirely, while a protocol without a multiport range
            // throws 5079.
            if (protocol == null) return
            if (protocol.multiportRange == null) {
                throw AtomValidationException(
                    5079,
                    Errors.getErrorMessage(5079),
                    IllegalArgumentException()
                )
            }

            // If portManipulation yields null, no port check runs and the call returns normally.
            val range = Common.portManipulation(protocol.multiportRange)
            if (range != null) {
                validatePort(range, manualPort)
            }
        }

        @Throws(AtomValidationException::class)
        fun validatePort(rangeList: List<String>?, manualPort: Int?) {
            // A null port becomes the string "null" here, so it is matched as text like any other
            // value.
            val formattedPort = manualPort.toString()
            var found = false
            if (rangeList != null) {
                for (portsRange in rangeList) {
                    // Each entry has the form "first-last"
                    val bounds = portsRange.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The two bounds are turned into a regex that matches numbers in that range.
                    // matches() requires the whole port string to fit, and the loop stops at the
                    // first range that accepts it.
                    val rangedPort: String = NumericRangeRegexGenerator.rangeRegex(bounds[0], bounds[1])
                    val pattern = Pattern.compile(rangedPort)
                    val m = pattern.matcher(formattedPort)
                    if (m.matches()) {
                        found = true
                        break
                    }
                }
            }
            // A null or empty range list leaves found false, so it throws 5079 just like a port
            // outside every range.
            if (!found) {
                throw AtomValidationException(
                    5079,
                    Errors.getErrorMessage(5079),
                    IllegalArgumentException()
                )
            }
        }

        @Throws(AtomValidationException::class)
        fun checkChannelSupport(channelList: List<Channel?>?, givenChannel: Channel?) {
            if (channelList == null || givenChannel == null) {
                throw AtomValidationException(
                    5094,
                    Errors.getErrorMessage(5094),
                    IllegalArgumentException()
                )
            }
            // Membership follows Channel's equals; both a null input and an absent channel report
            // 5094.
            if (!channelList.contains(givenChannel)) {
                throw AtomValidationException(
                    5094,
                    Errors.getErrorMessage(5094),
                    IllegalArgumentException()
                )
            }
        }

        @Throws(AtomValidationException::class)
        fun checkCitySupport(cityList: List<City>?, givenCity: City?) {
            if (cityList == null || givenCity == null) {
                throw AtomValidationException(
                    5092,
                    Errors.getErrorMessage(5092),
                    IllegalArgumentException()
                )
            }
            // Uses the same pattern as the channel check, with code 5092 for a null input or a
            // city not in the list.
            if (!cityList.contains(givenCity)) {
                throw AtomValidationException(
                    5092,
                    Errors.getErrorMessage(5092),
                    IllegalArgumentException()
                )
            }
        }

        @Throws(AtomValidationException::class)
        fun checkCountrySupport(countryList: List<Country>?, givenCountry: Country?) {
            if (countryList == null || givenCountry == null) {
                throw AtomValidationException(
                    5075,
                    Errors.getErrorMessage(5075),
                    IllegalArgumentException()
                )
            }
            // Uses the same pattern again, with code 5075 for a null input or a country not in the
            // list.
            if (!countryList.contains(givenCountry)) {
                throw AtomValidationException(
                    5075,
                    Errors.getErrorMessage(5075),
                    IllegalArgumentException()
                )
            }
        }

        @Throws(AtomValidationException::class)
        fun checkValidCountry(country: Country?, name: String, errorCode: Int): Country? {
            // Only one of country or isoCode needs to be non-null. An empty string counts as
            // present here, unlike the TextUtils test used for protocols.
            if (
                country == null || (country.country == null &&
                        country.isoCode == null)
            ) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                        "Argument '$name' cannot be null"
                    )
                )
            }
            return country
        }

        @Throws(AtomValidationException::class)
        fun checkValidCity(city: City?, name: String, errorCode: Int): City? {
            // A city needs both a positive id and a non-null country. A missing country gives an
            // IllegalArgumentException cause, while a non-positive id gives a NullPointerException
            // cause.
            if (city!!.id!! > 0) {
                if (city.country == null) {
                    throw AtomValidationException(
                        errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                            "Argument country slug in city cannot be null"
                        )
                    )
                }

                return city
            }

            throw AtomValidationException(
                errorCode, Errors.getErrorMessage(errorCode), NullPointerException(
                    "Argument '$name' cannot be null"
                )
            )
        }

        /**
         * Each entry uses the same text for name and protocol, and a new list is built on every
         * call, so callers cannot alter a shared copy.
         */
        private fun getLocalProtocols(): List<Protocol> {
            val protocolList = ArrayList<Protocol>(3)
            var protocol = Protocol()
            protocol.name = "TCP"
            protocol.protocol = "TCP"
            protocolList.add(protocol)
            protocol = Protocol()
            protocol.name = "UDP"
            protocol.protocol = "UDP"
            protocolList.add(protocol)
            protocol = Protocol()
            protocol.name = "IKEV"
            protocol.protocol = "IKEV"
            protocolList.add(protocol)
            return protocolList
        }

        @Throws(AtomValidationException::class)
        fun checkValidServerFilter(serverFilter: ServerFilter?) {
            // A null filter is accepted; only a present filter with a null or empty nasIdentifier
            // throws 5115, and the cause repeats the same message.
            if (serverFilter != null) {
                if (serverFilter.nasIdentifier.isNullOrEmpty()) {
                    throw AtomValidationException(
                        5115,
                        Errors.getErrorMessage(5115),
                        IllegalArgumentException(Errors.getErrorMessage(5115))
                    )
                }
            }
        }

        @Throws(AtomValidationException::class)
        fun checkValidOVPNConfiguration(
            currentDns: String?,
            newConfiguration: String?,
            errorCode: Int
        ): String? {
            // The match is a case-insensitive substring test using lowercase() with the default
            // locale. For example, a DNS value of "Ns1.Host" passes when the configuration text
            // contains "ns1.host" anywhere. On success the configuration is returned unchanged.
            if (newConfiguration == null || currentDns == null || !newConfiguration.lowercase().contains(
                    currentDns.lowercase()
                )
            ) {
                throw AtomValidationException(
                    errorCode, Errors.getErrorMessage(errorCode), IllegalArgumentException(
                        "Provided DNS is mismatching with configuration"
                    )
                )
            }
            return newConfiguration
        }
    }
}
