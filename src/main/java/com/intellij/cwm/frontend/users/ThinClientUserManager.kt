/*
 * Keeps the frontend's view of session users in step with a shared UserModel. bindWithModel
 * subscribes to the model's users, followers, follow target and following requests, and mirrors
 * them into the base UserManager's collections and lead property. Local follow and jump operations
 * write to or fire on the same model, so bindWithModel must run before them. Outgoing follow
 * requests run inside UserRequestFollowingCookie so the matching incoming handlers skip them. Log
 * and error texts are rebuilt at runtime from a string table that is decoded when the class loads
 * and cached per slot on first use.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto

/**
 * Frontend UserManager whose lookups and follow state are read from and written to the UserModel
 * passed to bindWithModel.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Frontend-initiated CWM actions are allowed only when this process is not the controller.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController

  /**
   * The string table and its cache are built once per class load and shared by every instance.
   */
  companion object {
    // Per-position masks used to decode the packed string table
    private val CHUNK_KEYS = intArrayOf(58, 10, 84, 103, 26, 95, 62)

    // Start key for a string, selected by the first character of its encrypted form
    private val CHAR_KEYS = intArrayOf(
      140, 86, 178, 231, 26, 58, 51, 152, 75, 141,
      153, 236, 167, 227, 69, 220, 9, 11, 239, 33,
      59, 130, 25, 104, 208, 28, 187, 154, 161, 175,
      185, 112, 137, 179, 60, 143, 68, 199, 10, 55,
      246, 245, 166, 182, 215, 146, 196, 82, 254, 206,
      253, 2, 235, 188, 129, 251, 44, 71, 54, 173,
      74, 103, 7, 125, 159, 119, 226, 95, 139, 48,
      202, 34, 14, 42, 138, 148, 94, 200, 237, 109,
      203, 176, 114, 8, 230, 243, 128, 189, 66, 3,
      76, 62, 61, 207, 121, 32, 213, 89, 217, 209,
      162, 77, 195, 45, 23, 238, 232, 50, 53, 193,
      180, 107, 116, 118, 212, 228, 242, 120, 136, 164,
      127, 70, 21, 63, 18, 150, 49, 122, 12, 186,
      169, 80, 222, 17, 43, 83, 36, 88, 46, 117,
      240, 65, 100, 30, 87, 84, 168, 174, 106, 229,
      91, 40, 244, 252, 31, 90, 13, 160, 113, 41,
      97, 204, 37, 191, 24, 233, 47, 221, 170, 96,
      194, 0, 81, 218, 72, 172, 216, 78, 123, 135,
      144, 1, 211, 205, 52, 111, 241, 20, 142, 133,
      4, 192, 57, 93, 225, 249, 110, 134, 131, 67,
      92, 19, 39, 177, 16, 183, 35, 145, 64, 5,
      201, 98, 158, 155, 99, 79, 149, 101, 163, 6,
      151, 255, 171, 181, 198, 29, 147, 214, 22, 27,
      219, 156, 223, 124, 115, 250, 38, 184, 108, 56,
      234, 102, 197, 157, 165, 73, 224, 85, 132, 248,
      190, 15, 247, 126, 210, 105
    )

    // Encrypted strings, decoded once when the class is loaded
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Parallel cache for encryptedStrings: a slot stays null until decryptString first decodes it,
     * then the interned result is returned directly.
     */
    private val decryptedStrings = arrayOfNulls<String>(encryptedStrings.size)

    private val LOG = Logger.getInstance(ThinClientUserManager::class.java)

    /**
     * Splits each segment into chunks. Every char of a chunk is XOR-ed with the segment key
     * combined with the CHUNK_KEYS entry for its position, which cycles every seven chars. Results
     * fill consecutive table slots across both segments.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(31)
      var count = 0
      // each segment is a sequence of chunks, every chunk after the first is preceded by its length
      for ((data, firstLength, key) in listOf(Triple("       \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 ", 7, 32), Triple("        \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 ", 8, 47))) {
        // Only the first chunk's length comes from the triple; each later length is read from the
        // char just before that chunk.
        var length = firstLength
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk
        // and, on later rounds, step past the length char.
        var offset = -1
        while (true) {
          offset++
          val chars = data.substring(offset, offset + length).toCharArray()
          var i = 0
          do {
            // For example, with key 32 at position 0 the mask is 32 xor 58 = 26, so a char with
            // code 27 becomes 1.
            chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % CHUNK_KEYS.size])).toChar()
            i++
          } while (i < chars.size)
          table[count++] = String(chars).intern()
          offset += length
          // The loop stops once offset reaches the end; otherwise the char at offset holds the
          // next chunk's length.
          if (offset >= data.length) break
          length = data[offset].code
        }
      }
      return table
    }

    /**
     * The cache is keyed by slot alone, and the slot depends only on index and key, so the seed
     * used on a slot's first call fixes its text for all later calls.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits choose the slot, so slot is in 0..65535 and must fall inside the
      // table.
      val slot = (index xor key xor 0xffffb4a2.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored char picks an offset from CHAR_KEYS, which is
        // subtracted from both starting keys.
        val base = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key starts the even-position key and the next byte starts the
        // odd one, each wrapped into 0..255; a byte of 10 with base 200 gives 10 - 200 + 256 = 66.
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each even char the key is rotated right by three within a byte and mixed with
            // the decoded char, so later output depends on earlier output; key 0x81 rotates to
            // 0x30 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions run the same rotate-and-mix chain with their own key, independent of
            // the even chain.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Assigned only by bindWithModel; jumpTo, the follow methods and the lookups read it, so calling
   * them earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * Every subscription is tied to serviceLifetime, and each per-item lifetime ends when its entry
   * leaves its collection.
   */
  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // A connectable user's connected flag follows the model's for as long as the entry lives;
    // users without properties when viewed are skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }
    // Names are cleaned before registration, so registered users carry only allowed characters.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, sanitizeUser(user))
    }
    // A follower id must already be in model.users, otherwise error throws IllegalStateException
    // with the id in its message; the follower is added under its own lifetime lt.
    model.followers.view(serviceLifetime) { lt, _, id ->
      val user = model.users[id]
                 ?: error(decryptString(862146356, 862126859, 52483638229913L.toInt()) + id +
                          decryptString(862146347, 862135218, 52483638229913L.toInt()))
      if (LOG.isDebugEnabled) LOG.debug(decryptString(862146346, 862155882, 52483638229913L.toInt()) + user.userId.clientIdValue +
                                        decryptString(862146345, -862158174, 52483638229913L.toInt()) + user.name)
      followersList.addUnique(lt, user)
    }
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        if (LOG.isDebugEnabled) LOG.debug(decryptString(-642505935, -642514060, 11206212163456L.toInt()))
      }
      else {
        if (LOG.isDebugEnabled) LOG.debug(decryptString(-642505930, 642487676, 11206212163456L.toInt()) + userId)
      }
      // A null id, or an id no longer in model.users, leaves the lead null.
      leadProperty.value = userId?.let { model.users[it] }
    }
    model.followingRequest.advise(serviceLifetime) { followingRequest ->
      // Requests in case of a local change must not be processed
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      // An unknown target throws IllegalStateException; following starts only when the
      // notification's callback runs, with the request's force flag passed through.
      val userToFollow = model.users[followingRequest.userId]
                         ?: error(decryptString(-1041777026, 1041784101, 41718059109066L.toInt()) + followingRequest.userId +
                                  decryptString(-1041777025, 1041788170, 41718059109066L.toInt()))
      if (LOG.isDebugEnabled) LOG.debug(decryptString(-1041777040, -1041776874, 41718059109066L.toInt()) + userToFollow.userId.clientIdValue +
                                        decryptString(-1041777039, -1041790476, 41718059109066L.toInt()) + userToFollow.name)
      UserNotifications.askForFollowOtherUser(project, userToFollow, followingRequest.force) {
        startFollowing(userToFollow)
      }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val localUserId = me.value?.userId
      // A remote stop request must name the local user, otherwise check throws; nothing else
      // happens unless a lead is set.
      check(localUserId == userId) { decryptString(-1540547486, 1540527142, 102500935051483L.toInt()) }
      if (lead.value != null) {
        if (LOG.isDebugEnabled) LOG.debug(decryptString(-1540547483, 1540538663, 102500935051483L.toInt()))
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    // A retarget only shows a notification; lead and follow are left unchanged.
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Runs on a later turn of the UI thread, after all the subscriptions above are registered.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Returns a copy with the characters matched by notAllowedNameCharactersRegex removed from the
   * name; id and colorBucket are kept.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(
      user.userId,
      user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
      user.colorBucket
    )

  override fun jumpTo(user: RdUserModel) {
    if (LOG.isDebugEnabled)
      LOG.debug(decryptString(-632150350, 632159271, 16154004132373L.toInt()) + user.userId)
    // Only fires the signal; the lead is not changed here.
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // The follow target is set only if the id is still in model.users, else cleared; recentLead
    // snapshots lead.value read after that write.
    model.follow.value = user.userId.takeIf { model.users[it] != null }
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Captured before follow is cleared, so recentLead keeps the user who was being followed, the
    // reverse of startFollowing's order.
    val oldLead = Property(lead.value)
    model.follow.value = null
    recentLead = oldLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this fire as a local change, so this manager's own followingRequest handler
    // returns early instead of prompting.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // The local change mark makes the stopFollowingRequest handler ignore this request.
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // Without an active host-control session only the base actions are returned; for a non-host
    // user a separator and a kick action are appended.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
                  ?: return super.createUserActions(user)

    return if (user.isHost()) super.createUserActions(user) else {
      super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    }
  }
}
