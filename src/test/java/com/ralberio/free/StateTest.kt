/*
 * Checks the shared state singletons with no UI: VpnState's session transitions and log cap,
 * FlowCounter's counting and pending arithmetic, and ThemeMode's stored mode against the system
 * night setting. Each test resets the singleton it uses first, because these singletons keep their
 * values between tests.
 */
package com.ralberio.free

import com.ralberio.free.core.VpnState
import com.ralberio.free.ui.FlowCounter
import com.ralberio.free.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun vpnStateFollowsASessionAndResetKeepsTheLog() {
        VpnState.reset()
        VpnState.connecting("节点A")
        VpnState.setLatency(42)
        assertEquals(VpnState.CONNECTING, VpnState.state.value)
        val since = VpnState.since.value
        // since is a nonzero time while connecting, and failed sets it back to 0.
        assertTrue(since > 0)
        // A second connecting clears the latency set during the first one.
        VpnState.connecting("节点B")
        assertEquals(0L, VpnState.latency.value)
        VpnState.connected()
        assertEquals(VpnState.CONNECTED, VpnState.state.value)
        VpnState.addTraffic(100, 200); VpnState.addTraffic(1, 2)
        // Traffic adds up: 100 + 1 up and 200 + 2 down.
        assertEquals(101L to 202L, VpnState.upload.value to VpnState.download.value)
        VpnState.failed("额度已用完")
        assertEquals(VpnState.ERROR to 0L, VpnState.state.value to VpnState.since.value)
        assertEquals("额度已用完", VpnState.message.value)
        // stopped clears the error message but keeps the last node name; only reset clears that.
        VpnState.stopped()
        assertNull(VpnState.message.value)
        assertEquals("节点B", VpnState.nodeName.value)
        repeat(305) { VpnState.log("line $it") }
        VpnState.reset()
        assertEquals(300, VpnState.logs.value.size)
        assertTrue(VpnState.logs.value.last().endsWith("line 304"))
        assertEquals(0L, VpnState.upload.value)
        assertNull(VpnState.nodeName.value)
    }

    @Test
    fun flowCounterPendingNeverGoesNegative() {
        FlowCounter.reset()
        FlowCounter.add(500)
        // pending is sessionBytes minus reportedBytes: 500 − 300 = 200.
        FlowCounter.reportedBytes = 300
        assertEquals(200L, FlowCounter.pending())
        FlowCounter.markReported()
        assertEquals(0L, FlowCounter.pending())
        // A reported count above the session count (900 against 500) gives a pending of 0, not
        // −400.
        FlowCounter.reportedBytes = 900
        assertEquals(0L, FlowCounter.pending())
        // Two threads adding at once lose nothing.
        FlowCounter.reset()
        // Two threads each add 1 a million times, and any lost update would leave the total below
        // 2,000,000.
        List(2) { Thread { repeat(1_000_000) { FlowCounter.add(1) } }.apply { start() } }.forEach { it.join() }
        assertEquals(2_000_000L, FlowCounter.sessionBytes)
    }

    @Test
    fun themeModeIsKeptAndFollowsTheSystem() {
        val ctx = RuntimeEnvironment.getApplication()
        // +night puts the system in dark mode, so mode 0 (follow the system) is dark while mode 1
        // forces light.
        RuntimeEnvironment.setQualifiers("+night")
        ThemeMode.set(ctx, 1)
        assertFalse(ThemeMode.isDark)
        assertEquals(1, ctx.getSharedPreferences("ralberio", 0).getInt("theme_mode", -1))
        ThemeMode.set(ctx, 0)
        assertTrue(ThemeMode.isDark)
        ThemeMode.syncWithSystem(ctx, false)
        assertFalse(ThemeMode.isDark)
        // init reloads the stored mode 0 and works out isDark again from the configuration, which
        // is still night.
        ThemeMode.init(ctx)
        assertEquals(0, ThemeMode.mode)
        assertTrue(ThemeMode.isDark)
    }
}
