/*
 * Serializable record of name, phone, password, city_id and location; android_id alone may be
 * omitted.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable data class RegisterIn(
  val name: String,
  val phone: String,
  val password: String,
  val city_id: String,
  val location: String,
  val android_id: String = ""
)
