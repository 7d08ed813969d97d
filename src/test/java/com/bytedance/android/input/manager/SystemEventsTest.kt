/*
 * Drives a Robolectric-built ImeService through system broadcasts: screen off and on set its
 * screenOn flag, and a shutdown either writes the typed words to the user dictionary file or logs
 * the save failure message. A destroyed service must ignore the screen broadcasts. Other tests
 * call VisibilityTracker.checkExit and ImeFileSystem.calculate directly. Results that may arrive
 * later are polled with waitFor.
 */
package com.bytedance.android.input.manager

import android.content.Intent
import android.os.Process
import android.util.Log
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.basic.data_storage.api.ImeFileSystem
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import visibility.VisibilityTracker

@RunWith(RobolectricTestRunner::class)
class SystemEventsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own created service.
     * controller is kept so that one test can destroy the service.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(ImeService::class.java).create()
    private val service = controller.get()

    @After
    fun tearDown() {
        // Clears the directory override set by aFailedSaveReportsTheFailureMessage so that it does
        // not carry over into other tests.
        KeyboardJni.getKeyboardJni().userDictDir = null
    }

    /**
     * Polls for up to 5000 ms, sleeping 10 ms and running due main-looper tasks on each round. The
     * final assertTrue checks the condition once more, so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(condition())
    }

    private fun typeWords(vararg words: String) {
        for (word in words) {
            // Each character is sent as its own key and SPACE ends the word: "ni" sends n, i, then
            // SPACE.
            word.forEach { service.onKey(it.toString()) }
            service.onKey(InputView.SPACE)
        }
    }

    @Test
    fun screenOffAndOnReachTheRunningService() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertFalse(service.screenOn)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        assertTrue(service.screenOn)
    }

    @Test
    fun shutdownSavesTheCommittedWords() {
        // With no userDictDir override, the test expects the dictionary file under filesDir/dict.
        val dir = File(app.filesDir, "dict")
        typeWords("ni", "hao")
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        val file = File(dir, KeyboardJni.USER_DICT_FILE)
        waitFor { file.exists() && file.readLines().containsAll(listOf("ni", "hao")) }
    }

    @Test
    fun aFailedSaveReportsTheFailureMessage() {
        // not_a_dir is a plain file, so File(blocker, "dict") can never be made a directory and
        // the save has to fail.
        val blocker = File(app.filesDir, "not_a_dir").apply { writeText("") }
        KeyboardJni.getKeyboardJni().userDictDir = File(blocker, "dict")
        typeWords("ni")
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        waitFor { ShadowLog.getLogsForTag("ShutdownSave").any { it.msg == SaveFailureMessage() } }
    }

    @Test
    fun aDestroyedServiceIgnoresTheScreen() {
        controller.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        // screenOn must stay true, which shows the broadcast sent after destroy did not reach the
        // service.
        assertTrue(service.screenOn)
    }

    @Test
    fun theExitCheckRunsOnlyWhenNothingIsVisible() {
        val pids = setOf(Process.myPid())
        var exited: Set<Int>? = null
        VisibilityTracker.visibleActivities.clear()
        VisibilityTracker.visible = true
        // While visible is true, the callback must not run and no exit may be left pending.
        VisibilityTracker.checkExit(app, pids, 3000) { exited = it }
        ShadowLooper.idleMainLooper()
        assertNull(exited)
        assertFalse(VisibilityTracker.exitPending)

        VisibilityTracker.visible = false
        VisibilityTracker.checkExit(app, pids, 3000) { exited = it }
        ShadowLooper.idleMainLooper()
        assertEquals(pids, exited)
    }

    @Test
    fun theExitCheckSkipsWhenAnExpectedProcessDoesNotReply() {
        var exited: Set<Int>? = null
        VisibilityTracker.visible = false
        // -1 is not a process id, so one of the expected processes can never reply and the
        // callback must not run.
        VisibilityTracker.checkExit(app, setOf(Process.myPid(), -1), 3000) { exited = it }
        ShadowLooper.idleMainLooper()
        assertNull(exited)
    }

    @Test
    fun calculateRunsTheRegisteredFileSystem() {
        // Writes a five-byte file so that calculate has something to size before the test waits
        // for its INFO log containing FILE=.
        File(app.filesDir, "sized").writeText("12345")
        ImeFileSystem.instance.calculate()
        waitFor { ShadowLog.getLogsForTag("ImeTask").any { it.type == Log.INFO && it.msg.contains("FILE=") } }
    }
}
