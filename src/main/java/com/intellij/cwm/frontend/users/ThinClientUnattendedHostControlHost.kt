package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** An unattended host's collaboration session: the host side removes each user whose id [kick] sends. */
class UnattendedHostSession {
  val kick = Signal<RdUserId>()
}

class UnattendedHostModel {
  val session = Property<UnattendedHostSession?>(null)
}

class UnattendedHostConnection {
  val model = UnattendedHostModel()
}

/** Holds the connection to an unattended host while this client controls one. */
class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostConnection?>(null)

  companion object {
    // One instance per process, so every getInstance caller shares the same session property.
    private val instance = ThinClientUnattendedHostControlHost()
    fun getInstance() = instance
  }
}

/**
 * The action keeps this session, so it fires on it even after the connection's session changes.
 */
fun createKickAction(session: UnattendedHostSession, user: RdUserModel) =
  AnAction("Kick ${user.name}") { session.kick.fire(user.userId) }
