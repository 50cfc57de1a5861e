package com.jetbrains.toolbox

/**
 * Both methods default service to "Toolbox", so reads find a value only under the service it was
 * written with.
 */
interface Keychain {
  /**
   * What password backend keychain we use
   */
  val backend: String

  /**
   * Write a value to the keychain
   * @param key key to use to store the data
   * @param value value you want to store
   * @param service the service to be used to write the data
   */
  fun writeToKeychain(key: String, value: String, service: String = "Toolbox")

  /**
   * Read a value from the keychain
   * @param key key to search for
   * @param service the service to read the data from
   * @return [String] representing the stored value or null
   * if no value exists
   */
  fun fetchFromKeychain(
    key: String,
    service: String = "Toolbox",
  ): String?
}
