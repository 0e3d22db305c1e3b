/*
 * Robolectric tests of the per-app proxy selector screen and of AppFilter's storage. openSelector
 * installs a fixed set of apps through Host, starts a Backend so the app can sign in, launches the
 * UI and opens the selector; the tests then drive it with taps, typing and Ui.click and check
 * AppFilter.getSelected and the "ralberio" prefs. The VPN is made to look running by setting
 * RalberioVpnService's static running field through reflection, and the application's shadow
 * records each service intent the screen sends. tearDown stops the backend and clears that field,
 * so every test starts with the VPN seen as stopped.
 */
package com.ralberio.free

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_SYSTEM
import android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.AppFilter
import com.ralberio.free.service.RalberioVpnService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.backend.Backend

/** Clicks the first node of [role] inside the node showing [inside], else the first without text. */
@OptIn(ExperimentalComposeUiApi::class)
fun Ui.click(role: Role, inside: String? = null) {
    // Walks the view tree depth-first from the decor view; a view that is itself a RootForTest is
    // taken as is and its children are not searched.
    fun roots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()
    // Flattens a semantics subtree in pre-order, so first {} below picks the earliest match in
    // tree order.
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    var ns = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    // With inside set, the search narrows to the subtree of the first node whose Text contains
    // inside as a substring; first throws when no node shows it.
    if (inside != null) ns = all(ns.first { n -> n.config.getOrNull(Text)?.any { inside in it.text } == true })
    // Without inside, only nodes carrying no Text qualify, such as an icon button; with inside,
    // the role alone decides.
    ns.first { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Role) == role &&
        (inside != null || it.config.getOrNull(Text) == null) }.config[SemanticsActions.OnClick].action!!.invoke()
    // Lets the recomposition and effects started by the click settle before the caller asserts.
    idle()
}

@RunWith(RobolectricTestRunner::class)
class AppSelectorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's own prefs file, where the tests read route_apps and route_mode.
     */
    private val prefs = app.getSharedPreferences("ralberio", Context.MODE_PRIVATE)
    private var backend: Backend? = null

    @Before fun setUp() { VpnState.reset() }

    @After fun tearDown() {
        backend?.stop()
        // Without this reset a later test would see the VPN as running.
        ReflectionHelpers.setStaticField(RalberioVpnService::class.java, "running", false)
    }

    private fun openSelector(): Ui {
        // Two user launcher apps, one system app, one updated system app and one user app with no
        // launcher entry; the list test shows Gamma never appears while other launcher apps exist.
        Host.install("com.example.zeta", "Zeta Maps")
        Host.install("com.example.alpha", "alpha")
        Host.install("com.android.camera", "Camera", FLAG_SYSTEM)
        Host.install("com.android.store", "Store", FLAG_UPDATED_SYSTEM_APP)
        Host.install("com.example.gamma", "Gamma", launcher = false)
        // The backend lets the app sign in and reach the main screen that holds the per-app entry;
        // the 20 s wait covers that start-up.
        backend = Backend().start()
        val ui = Ui.launch()
        ui.waitFor("分应用代理", 20_000)
        ui.tap("分应用代理")
        ui.waitFor("已选")
        return ui
    }

    /**
     * Each row's text holds the label followed by " com." and the package, so the label is what
     * comes before it; order follows ui.texts().
     */
    private fun rows(ui: Ui) = ui.texts().filter { " com." in it }.map { it.substringBefore(" com.") }
    private fun stored() = AppFilter.getSelected(app)

    /**
     * Toggling by tapping a label and by clicking a row's checkbox both count; nothing is stored
     * until the top bar's arrow leaves the screen.
     */
    @Test
    fun picksAppsAndSavesOnLeaving() {
        val ui = openSelector()
        ui.tap("Zeta Maps")
        ui.click(Role.Checkbox, inside = "alpha")
        ui.waitFor("已选 2")
        assertEquals(emptySet<String>(), stored())
        ui.click(Role.Button) // the top bar's arrow
        ui.waitFor("智能分流")
        assertEquals(setOf("com.example.zeta", "com.example.alpha"), stored())
    }

    /**
     * User apps come first and are sorted without regard to case; system apps follow once the
     * switch is on. Each type replaces the search text, which matches labels regardless of case
     * and also package names. Select-all and clear are stored at once, and after select-all under
     * the "example" search the stored set holds just those two rows, not the Camera picked
     * earlier. Clearing also writes route_mode 0, and a search with no hits shows the empty hint.
     */
    @Test
    fun listSearchSystemSwitchSelectAllAndClear() {
        val ui = openSelector()
        assertEquals(listOf("alpha", "Zeta Maps"), rows(ui))
        ui.tap("系统应用")
        assertEquals(listOf("alpha", "Zeta Maps", "Camera"), rows(ui).take(3))
        ui.type("MAPS")
        assertEquals(listOf("Zeta Maps"), rows(ui))
        ui.type("android")
        assertEquals(listOf("Camera", "Store"), rows(ui))
        ui.tap("Camera")
        ui.type("example")
        ui.tap("全选")
        ui.waitFor("已选 2")
        assertEquals(setOf("com.example.zeta", "com.example.alpha"), stored())
        ui.tap("清空")
        ui.waitFor("已选 0")
        assertEquals(emptySet<String>(), stored())
        assertEquals(0, prefs.getInt("route_mode", -1))
        ui.type("nothing")
        ui.waitFor("换个关键词试试")
    }

    /**
     * Leaving by system back saves too. With the VPN running, an unchanged set starts nothing,
     * while a changed set shows a toast and sends ACTION_STOP at once, then ACTION_START between
     * 1100 and 1300 ms later.
     */
    @Test
    fun reconnectsOnlyWhenTheSetChangedWhileRunning() {
        val ui = openSelector()
        val sh = shadowOf(app)
        ui.tap("alpha")
        ui.back() // system back, VPN not running: saved, no restart
        assertEquals(setOf("com.example.alpha"), stored())
        ReflectionHelpers.setStaticField(RalberioVpnService::class.java, "running", true)
        ui.tap("分应用代理")
        ui.back() // unchanged
        // 1300 ms is past the restart delay measured below, so a missing start here means none was
        // queued.
        ui.idle(1300)
        assertNull(sh.nextStartedService)
        ui.tap("分应用代理")
        ui.tap("Zeta Maps")
        ui.back()
        assertEquals("分应用已更改，正在重连…", ShadowToast.getTextOfLatestToast())
        assertEquals(RalberioVpnService.ACTION_STOP, sh.nextStartedService.action)
        ui.idle(1100)
        assertNull(sh.nextStartedService)
        ui.idle(200)
        assertEquals(RalberioVpnService.ACTION_START, sh.nextStartedService.action)
        ui.tap("分应用代理")
        // Clear stores the empty set before leaving, yet leaving still compares it with the set
        // held on entering and so restarts.
        ui.tap("清空") // saved at once, and still a change for the running VPN
        ui.back()
        assertEquals(RalberioVpnService.ACTION_STOP, sh.nextStartedService?.action)
    }

    /**
     * diag's first value grows by one for the user app and its second by two for the system apps.
     * listApps falls back to every installed app when no other launcher app exists, and includes
     * system apps only when asked. A set left under the old "app_filter" key is moved into
     * route_apps with route_mode 1, and saving an empty set removes the old key so it cannot be
     * moved back.
     */
    @Test
    fun installedAppsFallbackMigrationAndDiag() {
        val before = AppFilter.diag(app)
        Host.install("com.example.gamma", "Gamma", launcher = false)
        Host.install("com.android.sys", "Sys", FLAG_SYSTEM, launcher = false)
        Host.install("com.android.upd", "Upd", FLAG_UPDATED_SYSTEM_APP, launcher = false)
        assertEquals(before.first + 1 to before.second + 2, AppFilter.diag(app))
        // No launcher app but this one: every installed app, users first, never this app.
        assertEquals(listOf("com.example.gamma"), AppFilter.listApps(app).map { it.pkg })
        assertEquals(listOf("Gamma", "Sys", "Upd"), AppFilter.listApps(app, true).map { it.label })
        val old = app.getSharedPreferences("app_filter", Context.MODE_PRIVATE)
        old.edit().putStringSet("packages", setOf("a", "b")).apply()
        assertEquals(setOf("a", "b"), AppFilter.getSelected(app))
        assertEquals(setOf("a", "b"), prefs.getStringSet("route_apps", null))
        assertEquals(1, prefs.getInt("route_mode", 0))
        AppFilter.save(app, emptySet()) // cleared by the user: the old set must not come back
        assertEquals(emptySet<String>(), AppFilter.getSelected(app))
        assertFalse(old.contains("packages"))
    }
}
