package de.velrarex.driver

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import android.os.Looper
import org.junit.Assert.fail
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.junit.rules.TimeoutRule
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule's host activity is not in the app's manifest: it is made known before the rule
 * starts it. The app starts in the background, as a new process would, whatever a test before set.
 * Robolectric empties the main looper between tests; work that an earlier test left queued on
 * Compose's main dispatcher would then wait for a message that is gone, and with it the global
 * snapshot's changes: that queue is run first, as a new process starts with none. A test that
 * hangs (the test clock's race, see pom.xml) is interrupted after two minutes, so surefire reruns it.
 */
fun hosted(compose: ComposeTestRule): RuleChain = RuleChain.outerRule(TimeoutRule.seconds(120)).around(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            AndroidUiDispatcher::class.java.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(main)
            DriverAppVisibility.foreground = false
            Snapshot.sendApplyNotifications()
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(compose)

/**
 * Clicks through the node's semantics: the screens poll back to back under the test clock, and a
 * gesture can miss a node while the layout moves.
 */
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

internal fun ComposeTestRule.waitFor(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Taps the index-th enabled node showing exactly text, once the screen has enabled that many. */
internal fun ComposeTestRule.tapEnabled(text: String, index: Int = 0, timeout: Long = 10_000) {
    val enabled = hasText(text) and isEnabled()
    waitUntil(timeout) { onAllNodes(enabled).fetchSemanticsNodes().size > index }
    onAllNodes(enabled)[index].apply { runCatching { performScrollTo() } }.tap()
}

/**
 * What the end of the app's process does: the runtimes let go of the session they kept, and the
 * view-model factory that lifecycle caches per process forgets the previous test's app.
 */
internal fun endAppProcess() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    DriverOperationalRuntime.retainedSession()?.let { DriverOperationalRuntime.stopLocal(app, it, true) }
    DriverAvailabilityRuntime.stopLocal(app)
    DriverTrackingRuntime.stopLocal(app)
}

/** Runs the main looper until [done], about 4 s at most; the runtimes' server calls run on IO threads meanwhile. */
internal fun settleMainLooper(status: () -> String?, done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("Zustand nicht erreicht: " + status())
}
