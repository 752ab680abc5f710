/*
 * One shared Jackson ObjectMapper with the Kotlin module registered, so it can map Kotlin data
 * classes.
 */
package com.altatix.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
