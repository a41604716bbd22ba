package com.tordaren.hopperbagcollector

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.ContextCompat
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for the Android host under Robolectric, for the tests and the start: it grants the
 * permissions, launches MainActivity, hands each Intent that the app starts to the real
 * BleCollectorService, keeps the status broadcasts and reads the screen from the Compose
 * semantics tree.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    var service: ServiceController<BleCollectorService>? = null
    private var startId = 0

    /** The status broadcasts so far, oldest first; taken on the main thread. */
    val statuses = mutableListOf<Intent>()

    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.hasExtra(BleCollectorService.EXTRA_STATUS)) statuses += intent
            }
        }
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(BleCollectorService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun lastStatus(extra: String = BleCollectorService.EXTRA_STATUS): String? =
        statuses.lastOrNull()?.getStringExtra(extra)

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return activity.get()
    }

    /** Runs the main looper and hands every started service Intent on, as Android would. */
    fun pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(BleCollectorService::class.java, intent).create()
            service = controller.startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** Pumps until the condition holds; work on the service's upload thread takes real time. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
            pump()
        }
    }

    fun screenTexts(): List<String> = buildList { collectTexts(semanticsRoot(), this) }

    /** Clicks; the Intents that the click starts wait for pump(). */
    fun click(label: String) {
        val node = findClickable(semanticsRoot(), label) ?: error("no button \"$label\" on screen")
        node.config[SemanticsActions.OnClick].action?.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun semanticsRoot(): SemanticsNode {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun collectTexts(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.children.forEach { collectTexts(it, into) }
    }

    private fun findClickable(node: SemanticsNode, label: String): SemanticsNode? {
        if (SemanticsActions.OnClick in node.config && label in buildList { collectTexts(node, this) }) {
            return node.children.firstNotNullOfOrNull { findClickable(it, label) } ?: node
        }
        return node.children.firstNotNullOfOrNull { findClickable(it, label) }
    }
}
