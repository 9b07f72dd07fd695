/*
 * Suspends nowhere and returns the given Boolean unchanged to its caller.
 */
package com.example.hongtv

suspend fun mainScreenBooleanPassthrough(value: Boolean): Boolean {
  return value
}
