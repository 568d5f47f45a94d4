/*
 * Lists the smart-connect tag kinds. Each constant overrides toString to return "SmartConnect"
 * followed by its name in camel case, so its string form differs from the enum name.
 */
package com.lorrovia.core.models

enum class SmartConnectTag {
    AUTOMATIC {
        // toString and name() differ here: AUTOMATIC prints "SmartConnectAutomatic", while name()
        // and valueOf use "AUTOMATIC".
        override fun toString(): String {
            return "SmartConnectAutomatic"
        }
    },
    AUTOMATIC_FILE_SHARING {
        override fun toString(): String {
            return "SmartConnectAutomaticFileSharing"
        }
    },
    /**
     * The AVF part is camel-cased as well, giving "SmartConnectAvfFileSharing" rather than an
     * upper-case form.
     */
    AVF_FILE_SHARING {
        override fun toString(): String {
            return "SmartConnectAvfFileSharing"
        }
    },
    AVF_SECURITY {
        override fun toString(): String {
            return "SmartConnectAvfSecurity"
        }
    },
    FILE_SHARING {
        override fun toString(): String {
            return "SmartConnectFileSharing"
        }
    },
    FREE_FILE_SHARING {
        override fun toString(): String {
            return "SmartConnectFreeFileSharing"
        }
    },
    FREE_USERS {
        override fun toString(): String {
            return "SmartConnectFreeUsers"
        }
    },
    NATTED {
        override fun toString(): String {
            return "SmartConnectNatted"
        }
    },
    NATTED_FILE_SHARING {
        override fun toString(): String {
            return "SmartConnectNattedFileSharing"
        }
    },
    PAID {
        override fun toString(): String {
            return "SmartConnectPaid"
        }
    }
}
