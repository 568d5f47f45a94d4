package com.lorrovia.core.errors

/**
 * Maps numeric error codes to user-facing messages; unknown codes fall back to "General Error".
 */
internal class Errors {
    companion object {
        /**
         * Retrieves the error message corresponding to the provided error code.
         *
         * @param errorCode The error code representing the specific error condition.
         * @return String The error message associated with the error code.
         */
        fun getCommonErrorMessage(errorCode: Int): String {
            return when (errorCode) {
                // These three codes share one message, so callers can tell them apart only by
                // code.
                CommonErrorCodes.Request_Failed_5002,
                CommonErrorCodes.General_Access_Token_Error_5003,
                CommonErrorCodes.Access_Token_Parsing_Error_5005 -> "Reseller authentication failed"

                CommonErrorCodes.Rresponse_Is_Null_7503 -> "Response is null"
                CommonErrorCodes.Header_Is_Null_5081 -> "Header is null"
                CommonErrorCodes.Ping_Error_7309 -> "Error occurred while measuring latency."

                else -> "General Error"
            }
        }

        /**
         * Retrieves the network error message corresponding to the provided error code.
         *
         * @param errorCode The error code representing the specific network error condition.
         * @return String The error message associated with the network error code.
         */
        fun getNetworkErrorMessage(errorCode: Int): String {
            // Network_Error_1002 has no case here and yields "General Error".
            return when (errorCode) {
                NetworkErrorCodes.Json_Parsing_Error_1001 -> "Json parsing error"

                NetworkErrorCodes.Web_Client_Exception_1003 -> "Web client exception"

                NetworkErrorCodes.API_Error_1004 -> "API error"

                NetworkErrorCodes.Response_Object_Null_1005 -> "Response object is null"

                NetworkErrorCodes.SERVER_ERROR_1006 -> "server error"

                NetworkErrorCodes.Response_Null_1007 -> "Response is null"

                NetworkErrorCodes.Response_Header_Null_1008 -> "Response header is null"

                NetworkErrorCodes.API_General_Error_1009 -> "API General Error"

                else -> "General Error"
            }
        }
    }

    /**
     * SOURCE retention leaves nothing at runtime, and the codes are plain Ints, so any Int is
     * accepted where a code is expected.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.TYPE)
    annotation class CommonErrorCodes {
        companion object {
            val Request_Failed_5002 = 5002
            val General_Access_Token_Error_5003 = 5003
            val Access_Token_Parsing_Error_5005 = 5005
            val Header_Is_Null_5081 = 5081
            val Rresponse_Is_Null_7503 = 7503
            val Ping_Error_7309 = 7309
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.TYPE)
    annotation class NetworkErrorCodes {
        companion object {
            val Json_Parsing_Error_1001 = 1001
            val Network_Error_1002 = 1002
            val Web_Client_Exception_1003 = 1003
            val API_Error_1004 = 1004
            /**
             * These are mutable, and `when` compares against their current values, so reassigning
             * one changes which message it maps to.
             */
            var Response_Object_Null_1005 = 1005
            var SERVER_ERROR_1006 = 1006
            var Response_Null_1007 = 1007
            var Response_Header_Null_1008 = 1008
            var API_General_Error_1009 = 1009
        }
    }

}
