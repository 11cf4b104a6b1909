/*
 * These Robolectric tests launch LauncherActivity the way the home screen does. They check the
 * permissions it asks for, that the kept WebView moves to the new window after recreation, the
 * Bluetooth connection toast, and the bridge methods for speech, scan sounds and CSV export.
 * AssetSoundPool replaces Robolectric's SoundPool shadow for the sound test only. It posts load
 * completions to the main looper and records the byte length of each sound played, so a play is
 * identified by the size of its asset.
 */
package com.priretia.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.SoundPool
import android.os.Handler
import android.os.Environment
import android.os.Looper
import android.view.WindowManager
import java.io.File
import java.io.FileDescriptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Because this runs both before and after every test, no test picks up a WebView kept by an
     * earlier one, in this class or another.
     */
    @Before
    @After
    fun forgetKeptWebView() = resetWebViewHolder()

    @Test
    fun launcherIntentStartsTheLauncherWithTheKeptWebView() {
        val controller = launchFromLauncher()
        val activity = controller.get()
        val webView = WebViewHolder.webView!!

        // The requested permissions are compared as a set, so their order and any repeats do not
        // matter.
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(
            setOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requested
        )
        // A WebView whose root view is this activity's decor view is attached to this activity's
        // window.
        assertSame(activity.window.decorView, webView.rootView)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertEquals("https://pwa-host.example/app/", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Recreating gives a new activity; the kept WebView must be the same object and must now
        // hang under the new activity's window.
        controller.recreate()
        assertSame(webView, WebViewHolder.webView)
        assertSame(controller.get().window.decorView, webView.rootView)
    }

    @Test
    fun bluetoothConnectionIsToastedWithTheDeviceNameOnlyWithConnectPermission() {
        val activity = launchFromLauncher().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Scale 7")
        val connected = Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)

        // BLUETOOTH_CONNECT has not been granted yet here, so the toast is expected to show the
        // generic text rather than the device name.
        activity.sendBroadcast(connected)
        // The broadcast reaches the receiver only once the main looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals("Bluetooth Connected: Device connected", ShadowToast.getTextOfLatestToast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.sendBroadcast(connected)
        ShadowLooper.idleMainLooper()
        assertEquals("Bluetooth Connected: Scale 7", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun speakReachesTextToSpeech() {
        launchFromLauncher()
        bridge().speak("Tag read")
        assertEquals("Tag read", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun playScanSoundPlaysALoadedAssetAndNothingForAnUnknownName() {
        val activity = launchFromLauncher().get()
        val bridge = bridge()
        // The length of this asset is what AssetSoundPool records when it is played, so it
        // identifies which sound the app played.
        val scanLength = activity.assets.openFd("scan.mp3").length

        // Runs the load-complete callbacks that AssetSoundPool._load posted, so every listener has
        // been told its sounds are loaded before any play is asked for.
        ShadowLooper.idleMainLooper()
        bridge.playScanSound("nosuch.mp3")
        assertEquals(emptyList<Long>(), AssetSoundPool.playedLengths)
        bridge.playScanSound("scan.mp3")
        assertEquals(listOf(scanLength), AssetSoundPool.playedLengths)
    }

    @Test
    fun saveCsvWritesIntoDownloadsAndNothingOutsideIt() {
        launchFromLauncher()
        val bridge = bridge()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()

        bridge.saveCSV("tags.csv", "epc\nE2001\n")
        assertEquals("epc\nE2001\n", File(downloads, "tags.csv").readText())
        assertEquals("Saved to Downloads/tags.csv", ShadowToast.getTextOfLatestToast())

        // A name containing ../ must not produce a file one level above Downloads; only that one
        // escaped path is checked.
        bridge.saveCSV("../escaped.csv", "x")
        assertFalse(File(downloads.parentFile, "escaped.csv").exists())
    }
}

/** SoundPool as the platform runs it, which Robolectric leaves out: a loaded asset is reported on the main looper. */
@Implements(SoundPool::class)
class AssetSoundPool : ShadowSoundPool() {
    @RealObject
    lateinit var pool: SoundPool
    private var listener: SoundPool.OnLoadCompleteListener? = null
    /**
     * Index i holds the length of the sound loaded with id i + 1.
     */
    private val lengths = mutableListOf<Long>()

    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        lengths += length
        val id = lengths.size
        Handler(Looper.getMainLooper()).post { listener?.onLoadComplete(pool, id, 0) }
        return id
    }

    @Implementation
    public override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
        this.listener = listener
    }

    @Implementation
    public override fun _play(soundId: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float): Int {
        // soundId - 1 maps the id back to its recorded length; an id this pool never handed out
        // makes the list lookup throw.
        playedLengths += lengths[soundId - 1]
        return soundId
    }

    companion object {
        /**
         * Shared by every AssetSoundPool instance, so the test reads the plays from whichever pool
         * the app created.
         */
        val playedLengths = mutableListOf<Long>()
    }
}
