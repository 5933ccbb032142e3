// Stand-in for the IDE platform's notifications: prints each one and keeps it, so its action can be run.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

object Notifications {
  val shown = mutableListOf<Pair<String, AnAction?>>()

  fun notify(project: Project, text: String, action: AnAction? = null) {
    println("Notification: $text" + (action?.let { " [${it.text}]" } ?: ""))
    shown += text to action
  }
}
