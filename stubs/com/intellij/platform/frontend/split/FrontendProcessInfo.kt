// Stand-in for the IDE platform's facts about this frontend process, settings that its start fills.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  var isController = false
  // this process's own client id in the session
  var clientId = ""
}
