/*
 * Supplies the shared base of a client's user manager, plus helpers for notifications and for
 * marking requests. UserManager mirrors session users into a reactive map keyed by id, each
 * wrapped with its own connected flag. It points me at the user whose client id is this process's,
 * and both the map entry and me undo themselves when the lifetime given to registerUser ends.
 * Subclasses supply following, jumping and lookups, which the default per-user actions call.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * connected starts false and registerUser never sets it, so whoever registers users must feed it.
 */
class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

/** Keeps a project's session users, its followers and the user this client follows. */
abstract class UserManager(val project: Project) {
  abstract val cwmActionsAllowed: Boolean
  val serviceLifetime = Lifetime()
  /**
   * Registering an id again replaces its wrapper with a fresh, unconnected one.
   */
  val connectableUsers = ViewableMap<RdUserId, ConnectableUser>()
  val followersList = mutableListOf<RdUserModel>()
  val leadProperty = Property<RdUserModel?>(null)
  /**
   * Returns the same Property as leadProperty, not a snapshot of its value.
   */
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val me = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  /**
   * With clientId guest, registering id guest fills both the map and me. When the lifetime ends,
   * me is cleared before the entry leaves the map, because termination actions run newest first.
   */
  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    connectableUsers[user.userId] = ConnectableUser(user)
    lifetime.onTermination { connectableUsers.remove(user.userId) }
    if (user.userId.clientIdValue == FrontendProcessInfo.clientId) {
      me.value = user
      lifetime.onTermination { me.value = null }
    }
  }

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> =
    listOf(AnAction("Follow ${user.name}") { startFollowing(user) }, AnAction("Jump to ${user.name}") { jumpTo(user) })
}

object UserNotifications {
  /**
   * With force the callback runs at once and nothing is shown; otherwise it runs only if the
   * notification's Follow action is clicked.
   */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force) onAccept()
    else Notifications.notify(project, "${user.name} asks you to follow", AnAction("Follow", onAccept))
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Notifications.notify(project, "Following moved from ${fromUser.name} to ${toUser.name}")
}

/** Marks the following requests that this client sends itself while [using] runs. */
object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  /**
   * The finally resets the flag even when action throws, so later calls outside using are never
   * marked.
   */
  fun using(action: () -> Unit) {
    isLocalChange = true
    try { action() } finally { isLocalChange = false }
  }
}

/** The host side joins the session under the client id "host". */
fun RdUserModel.isHost() = userId.clientIdValue == "host"
