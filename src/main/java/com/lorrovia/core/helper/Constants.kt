package com.lorrovia.core.helper

object Constants {
   // Server Response Codes
   const val SUCCESS_CODE_ONE = 1
   /**
    * Both 1 and 0 count as success codes.
    */
   const val SUCCESS_CODE_ZERO = 0

   // Database name
   const val DATABASE_NAME = "bpc.realm"
}
