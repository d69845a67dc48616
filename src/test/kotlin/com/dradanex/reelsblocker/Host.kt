package com.dradanex.reelsblocker

import org.robolectric.Robolectric

/** Creates BlockerService and connects it, as Android does once the user enables it. */
fun connectService(): BlockerService = Robolectric.setupService(BlockerService::class.java).also {
    BlockerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
}
