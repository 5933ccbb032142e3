// Stand-in for the IDE platform's actions: a named action that runs when performed.
package com.intellij.openapi.actionSystem

open class AnAction(val text: String, private val perform: () -> Unit = {}) {
  fun actionPerformed() = perform()
}

class Separator : AnAction("-")
