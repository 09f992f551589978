/*
 * Base error for API failures; as an IOException, it is caught by IOException handlers.
 */
package com.drarilix.writer.data

import java.io.IOException

open class ApiException(message: String) : IOException(message)
