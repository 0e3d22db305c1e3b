/*
 * The host's part that Android gives an app and Robolectric does not: a native-library folder
 * holding the binary stand-ins, installed apps, and started services run the way the system runs them.
 */
package com.ralberio.free

import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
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

    /** Installs an app in the package manager, as a launcher app unless [launcher] is false. */
    fun install(pkg: String, label: String, flags: Int = 0, launcher: Boolean = true) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val ai = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        pm.installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = ai })
        if (launcher) pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = pkg; a.name = "$pkg.Main"; a.applicationInfo = ai } })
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
