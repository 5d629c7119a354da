/*
 * Signals license parsing failures; its message is a user-facing text.
 */
package hu.lorvivio.servicephoto

class LicenseException(message: String) : Exception(message)
