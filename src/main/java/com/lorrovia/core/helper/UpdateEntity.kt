package com.lorrovia.core.helper

/*enum class for entities that can be updated*/
enum class UpdateEntity{
  /**
   * Reordering these constants changes each ordinal value.
   */
  COUNTRY,
  CITY,
  CHANNELS,
  PACKAGE,
  GROUP,
  PROTOCOL
}
