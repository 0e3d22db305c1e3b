/*
 * Thrown by Api when the server answers HTTP 401: the token is unknown or no longer valid.
 */
package com.ralberio.free.data

class ApiAuthError(message: String = "") : Exception(message)
