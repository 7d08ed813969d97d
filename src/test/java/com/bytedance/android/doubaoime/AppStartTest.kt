/*
 * Checks under Robolectric that the manifest starts the application, the input method service and
 * the settings screen. The application must be an ImeApplication and the same object IAppGlobals
 * holds. The built service must be the one KeyboardJni reports, and its input view must be the one
 * stored in ImeService.inputView.
 */
package com.bytedance.android.doubaoime

import android.view.inputmethod.EditorInfo
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.android.input.basic.IAppGlobals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheInputMethodAndTheSettingsScreenFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ImeApplication)
        assertSame(app, IAppGlobals.application)

        val controller = Robolectric.buildService(ImeService::class.java).create()
        val service = controller.get()
        assertSame(service, KeyboardJni.getService())
        val view = service.onCreateInputView()
        assertSame(view, ImeService.inputView)
        // Starting input with an empty EditorInfo only has to run without throwing, and nothing is
        // asserted about it. The settings activity's title must then be the app name.
        service.onStartInput(EditorInfo(), false)

        val activity = Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
        assertEquals(app.getString(R.string.app_name), activity.title)
    }
}
