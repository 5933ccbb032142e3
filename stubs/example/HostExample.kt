// Example start: plays the IDE platform's and the host side's part, then prints what the manager shows.
package example

import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import java.awt.EventQueue

fun main() {
  FrontendProcessInfo.clientId = "guest"
  val manager = ThinClientUserManager(Project())
  val model = UserModel()
  manager.bindWithModel(model)
  listOf("host" to "Host", "guest" to "Guest", "ann" to "Ann", "bell" to "Bell\u0007").forEachIndexed { index, (clientId, name) ->
    val id = RdUserId(clientId)
    model.userProperties[id] = RdUserProperties(index < 3)
    model.users[id] = RdUserModel(id, name, index)
  }
  model.followers.add(RdUserId("ann"))
  model.follow.value = RdUserId("host")
  EventQueue.invokeAndWait {}

  println("users: " + manager.connectableUsers.entries.joinToString { "${it.value.user.name} (connected: ${it.value.connected.value})" })
  println("me: ${manager.me.value?.name}, session enabled: ${manager.sessionEnabledProperty.value}")
  println("followers: ${manager.followersList.map { it.name }}, lead: ${manager.lead.value?.name}")
  println("actions for Bell: " + manager.createUserActions(manager.connectableUsers[RdUserId("bell")]!!.user).joinToString { it.text })
}
