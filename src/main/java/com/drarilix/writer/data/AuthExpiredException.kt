/*
 * Signals expired authentication; as an ApiException, general API error handlers also catch it.
 */
package com.drarilix.writer.data

class AuthExpiredException(message: String) : ApiException(message)
