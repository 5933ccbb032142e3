// Stand-in for the IDE platform's application: its UI thread is the AWT event queue's.
package com.intellij.util

import java.awt.EventQueue

class Application {
  fun invokeLater(runnable: () -> Unit) = EventQueue.invokeLater(runnable)
}

val application = Application()
