/*
 * Checks that a first launch with no token and no backend lands on the login screen showing the
 * app name and the bot button, and that the activity uses Theme_Ralberio.
 */
package com.ralberio.free

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnLoginWithoutTokenOrServer() {
        val ui = Ui.launch()
        assertEquals(R.style.Theme_Ralberio, ui.activity.packageManager.getActivityInfo(ui.activity.componentName, 0).themeResource)
        val name = ui.activity.getString(R.string.app_name)
        ui.waitFor(name)
        assertTrue(ui.has("打开机器人"))
    }
}
