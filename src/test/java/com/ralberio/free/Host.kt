/*
 * The host's part that Android gives an app and Robolectric does not: a native-library folder
 * holding the binary stand-ins, and started services run the way the system runs them.
 */
package com.ralberio.free

import android.app.Service
import android.content.Intent
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.mihomo.installMihomoStub
import stubs.singbox.installSingboxStub

object Host {
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = dir.path
        installSingboxStub(dir)
        installMihomoStub(dir)
        services.clear()
    }

    /** Runs every intent the app started a service with; a service that stopped itself is destroyed. */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val ctl = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            ctl.withIntent(intent).startCommand(0, 1)
        }
        services.entries.removeIf { (_, ctl) ->
            shadowOf(ctl.get()).isStoppedBySelf.also { if (it) ctl.destroy() }
        }
    }
}
