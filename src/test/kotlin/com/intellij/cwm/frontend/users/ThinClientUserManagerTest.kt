/*
 * Checks ThinClientUserManager by driving a hand-built UserModel as the host would and by calling
 * the manager directly, then asserting what each side holds. The constructor runs before each
 * test. It sets this process's client id to guest, empties the stub's global notification list,
 * binds the manager and adds Host, Guest and Other as connected users. Errors are expected as
 * IllegalStateException; where checked, the message must name the offending id.
 */
package com.intellij.cwm.frontend.users

import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import java.awt.EventQueue
import org.junit.Assert.*
import org.junit.Test

class ThinClientUserManagerTest {
  private val model = UserModel()
  private val manager = ThinClientUserManager(Project())
  private val host = user("Host")
  private val guest = user("Guest")
  private val other = user("Other")
  private val nobody = RdUserId("nobody")

  init {
    FrontendProcessInfo.clientId = "guest"
    Notifications.shown.clear()
    manager.bindWithModel(model)
    for (user in listOf(host, guest, other)) {
      model.userProperties[user.userId] = RdUserProperties(true)
      model.users[user.userId] = user
    }
  }

  private fun user(name: String) = RdUserModel(RdUserId(name.lowercase()), name, 0)

  /**
   * Returns the message of the IllegalStateException that action must throw; assertThrows fails
   * the test if none is thrown.
   */
  private fun failure(action: () -> Unit) = assertThrows(IllegalStateException::class.java, action::invoke).message!!

  @Test fun bindRegistersCleanedUsersWithLiveState() {
    // Nobody has no properties entry and a control character in its name. The manager must still
    // list it after the others in insertion order, with that character dropped.
    model.users[nobody] = RdUserModel(nobody, "No\u0007body", 3)
    assertEquals(listOf("Host", "Guest", "Other", "Nobody"), manager.connectableUsers.entries.map { it.value.user.name })
    model.userProperties[host.userId]!!.connected.value = false
    assertFalse(manager.connectableUsers[host.userId]!!.connected.value)
    model.users.remove(other.userId)
    assertNull(manager.connectableUsers[other.userId])
    assertEquals(guest, manager.me.value)
    // Flushes the AWT event queue, since sessionEnabledProperty is only expected true after queued
    // work has run.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test fun followersComeAndGo() {
    model.followers.add(other.userId)
    assertEquals(listOf(other), manager.followersList)
    model.followers.remove(other.userId)
    assertTrue(manager.followersList.isEmpty())
    // A follower id missing from users must fail with that id in the message.
    assertTrue(nobody.toString() in failure { model.followers.add(nobody) })
  }

  @Test fun leadFollowsModel() {
    model.follow.value = host.userId
    assertEquals(host, manager.lead.value)
    model.follow.value = null
    assertNull(manager.lead.value)
  }

  @Test fun followOnHostRequest() {
    // A non-forced request only notifies, and running the notification's action is what sets
    // follow; a forced one sets it at once.
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    assertNull(model.follow.value)
    Notifications.shown.single().second!!.actionPerformed()
    assertEquals(host.userId, model.follow.value)
    model.followingRequest.fire(RdUserFollowingRequest(other.userId, true))
    assertEquals(other.userId, model.follow.value)
    assertTrue(nobody.toString() in failure { model.followingRequest.fire(RdUserFollowingRequest(nobody, true)) })
  }

  @Test fun stopFollowingOnHostRequest() {
    model.follow.value = host.userId
    // A stop request for another user's id fails and leaves follow on the host. Only this client's
    // own id clears it, with one notification shown in total.
    failure { model.stopFollowingRequest.fire(other.userId) }
    assertEquals(host.userId, model.follow.value)
    model.stopFollowingRequest.fire(guest.userId)
    assertNull(model.follow.value)
    assertEquals(1, Notifications.shown.size)
  }

  @Test fun retargetNamesBothUsers() {
    model.followingRetarget.fire(RdUserFollowingRetarget(host, other))
    assertTrue(Notifications.shown.single().first.let { "Host" in it && "Other" in it })
  }

  @Test fun jumpToGoesThroughModel() {
    val jumps = mutableListOf<RdUserId>()
    model.jumpTo.advise(manager.serviceLifetime) { jumps += it }
    manager.jumpTo(other)
    assertEquals(listOf(other.userId), jumps)
  }

  @Test fun startAndStopFollowing() {
    // Host's model entry now carries a control character, and recentLead must equal that raw
    // entry. After stopFollowing, recentLead holds other, the user followed at that moment.
    model.users[host.userId] = host.copy(name = "Host\u0007")
    manager.startFollowing(host)
    assertEquals(host.userId, model.follow.value)
    assertEquals(model.users[host.userId], manager.recentLead.value)
    model.follow.value = other.userId
    manager.stopFollowing()
    assertNull(model.follow.value)
    assertEquals(other, manager.recentLead.value)
  }

  @Test fun ownRequestsReachHostAndAreLeftAlone() {
    val requests = mutableListOf<Any>()
    model.followingRequest.advise(manager.serviceLifetime) { requests += it }
    model.stopFollowingRequest.advise(manager.serviceLifetime) { requests += it }
    // Requests this client sends itself reach the model's signals unchanged but are not acted on:
    // follow stays null and nothing is shown.
    manager.requestFollowing(host, true)
    manager.requestStopFollowing(other)
    assertEquals(listOf(RdUserFollowingRequest(host.userId, true), other.userId), requests)
    assertNull(model.follow.value)
    assertTrue(Notifications.shown.isEmpty())
  }

  @Test fun lookUpsAnswerFromModel() {
    assertEquals(other, manager.getUserById(other.userId))
    // The manager must hand back the model's own properties object, not an equal one.
    assertSame(model.userProperties[other.userId], manager.getUserProperties(other))
  }

  @Test fun kickOnlyForNonHostWithSession() {
    // Without an unattended-host session, each user gets only follow and jump. With a session, the
    // host still gets two, while other users also get a separator and a kick action that fires the
    // session's kick with their id.
    assertEquals(2, manager.createUserActions(other).size)
    val session = UnattendedHostSession()
    ThinClientUnattendedHostControlHost.getInstance().session.value = UnattendedHostConnection().also { it.model.session.value = session }
    assertEquals(2, manager.createUserActions(host).size)
    val actions = manager.createUserActions(other)
    assertTrue(actions[2] is Separator)
    val kicked = mutableListOf<RdUserId>()
    session.kick.advise(manager.serviceLifetime) { kicked += it }
    actions[3].actionPerformed()
    assertEquals(listOf(other.userId), kicked)
  }

  @Test fun cwmActionsAllowedUnlessController() {
    // isController is read on each access, so flipping it changes the answer at once.
    FrontendProcessInfo.isController = true
    assertFalse(manager.cwmActionsAllowed)
    FrontendProcessInfo.isController = false
    assertTrue(manager.cwmActionsAllowed)
  }
}
