/*
 * Shows the guest a project notification saying the host ended its following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) = Notifications.notify(project, "The host stopped your following")
}
