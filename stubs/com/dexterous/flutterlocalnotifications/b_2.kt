// Stand-in for a helper of the flutter_local_notifications plugin, which no registry serves: the one
// member that OtcMessagingService calls, doing nothing.
package com.dexterous.flutterlocalnotifications

object b_2 {
    @JvmStatic
    fun B() {
    }
}
