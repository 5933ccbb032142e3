// Stand-in for the IDE platform's logger: hands on to the JDK's logging, debug at level FINE.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  fun debug(message: String) = logger.fine(message)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
