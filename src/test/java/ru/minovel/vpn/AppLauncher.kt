package ru.minovel.vpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric is the host. `-Dlink=` (a bootstrap URL or minovel:// link) is handed to
 * MainActivity as a VIEW intent, as Android would; the main looper runs until loading has finished; then what the
 * screen shows is printed and the window is saved to target/app.png. Not part of the test suite (run with -Dtest).
 */
@RunWith(ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val status = activity.findViewById<TextView>(R.id.statusText)!!
            val progress = activity.findViewById<View>(R.id.progressBar)!!
            var last = ""
            var stableSince = System.currentTimeMillis()
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                val now = status.text.toString() + progress.visibility
                if (now != last) { last = now; stableSince = System.currentTimeMillis() }
                if (progress.visibility != View.VISIBLE && System.currentTimeMillis() - stableSince > 3_000) break
                Thread.sleep(100)
            }
            val tabs = activity.findViewById<TabLayout>(R.id.mainTabs)!!
            println("status:  " + status.text)
            println("profile: " + activity.findViewById<TextView>(R.id.profileNameText)!!.text +
                " | " + activity.findViewById<TextView>(R.id.profileMetaText)!!.text)
            println("tab:     " + if (tabs.visibility == View.VISIBLE) tabs.getTabAt(tabs.selectedTabPosition)?.text else "(no tabs)")
            val nodes = activity.findViewById<ViewGroup>(R.id.publicNodesContainer)!!
            for (i in 0 until nodes.childCount) {
                val card = nodes.getChildAt(i)
                println("node:    " + card.findViewById<TextView>(R.id.nodeLabelText)!!.text +
                    " — " + card.findViewById<TextView>(R.id.nodeStatusText)!!.text)
            }
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2400)
            val bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("window:  target/app.png")
        }
    }
}
