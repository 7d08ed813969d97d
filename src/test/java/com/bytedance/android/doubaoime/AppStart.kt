/*
 * The app's start under Robolectric, its host: `mvn -q test -Dtest=AppStart` creates the
 * Application from the manifest, starts ImeService as the system does for a plain text field of
 * another app, types on the input view, types with host pinyin into another app's fields, queries
 * the device benchmark, sends the screen and shutdown broadcasts, launches
 * SettingsActivityNext with a signed-in user and the local sync server, downloads, replaces and deletes
 * offline voice models against the local model server, and prints what each shows.
 */
package com.bytedance.android.doubaoime

import android.app.Activity
import account.login.SignInService
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputType
import android.text.Selection
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import asrcontext.AsrContextClient
import benchcore.ScoreCache
import benchresult.ImeByteBenchResult
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.apm.battery.BatteryExceptionListener
import com.bytedance.bpea.cert.token.TokenCert
import com.bytedance.bpea.entry.common.DataType
import com.bytedance.refcache.FileLocker
import com.bytedance.android.input.download.resource.server.ModelServer
import com.bytedance.android.input.popup.PopupManager
import com.bytedance.android.input.popup.WindowId
import com.bytedance.common_biz.ui.widget.ImeTextProgressBar
import k5.BenchScoreProvider
import ka.EnabledModelRegistry
import org.robolectric.shadows.ShadowDialog
import resourceimpl.EpResourceClientFactory
import com.bytedance.android.input.byte_bench.api.ImeByteBenchService
import com.bytedance.android.input.byte_bench.impl.ImeByteBenchServiceImpl
import com.bytedance.common.ad_test.api.IAbAutoExposure
import com.bytedance.melveren.MelveRenInvokerStatus
import com.bytedance.pia.core.worker.PiaWorker
import com.bytedance.pia.core.worker.binding.WarmupModule
import com.evnoza.netUtils.NetworkManager
import com.melveren.org.chromium.net.impl.TTInvokerAdapter
import services.SafeServiceManager
import com.bytedance.android.input.account.sync.NetworkLexiconSyncUtil
import com.bytedance.android.input.account.sync.server.SyncServer
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.speech.context.server.AsrContextServer
import com.bytedance.android.input.keyboard.translation.server.TranslationServer
import com.bytedance.android.input.speech.recognizer.SpeechRecognizer
import com.bytedance.common_biz.tool_box.ToolboxPanel
import com.bytedance.common_biz.ui.widget.ImeListItemView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import translate.TranslationService

/**
 * The single test runs the whole app start as one long sequence, and each step relies on the
 * service, input view, host field and settings that earlier steps left behind, so reordering steps
 * changes what later prints show.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Shows which Application class Robolectric built from the manifest.
        println("application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        // The local server is started before ImeService exists, and its URL is written to the
        // default store so that the service can find it.
        val asrContext = AsrContextServer().start()
        // Writes straight into the SharedPreferences file that KvRepoStrategy.DEFAULT names.
        // commit is synchronous, so the values are there before the next step reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString(AsrContextClient.BASE_URL_KEY, asrContext.baseUrl)
            // Task 2 (gpu) of the device benchmark is banned by the setting that stands for the server's reply.
            .putString(NetworkManager.BANNED_TASKS_KEY, """{"status_code":0,"data":"[{\"task_id\":2}]"}""").commit()

        // This activity's EditText plays another app's text field, and its input connection is
        // what the service types into.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(host)
        host.setContentView(field)
        // A plain text field reported for another package, as an EditorInfo would describe it.
        val info = EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT
            packageName = "com.example.notes"
        }
        // Because the connection comes from the field itself, committed text lands in field.text.
        val connection = field.onCreateInputConnection(info)

        // create() runs ImeService.onCreate, which the benchmark step below relies on having
        // started the benchmark.
        val service = Robolectric.buildService(ImeService::class.java).create().get()
        val inputView = service.onCreateInputView()
        (service.onCreateInputMethodInterface() as android.view.inputmethod.InputMethod)
            .startInput(connection, info)
        // startInput binds the field's connection through the InputMethod interface, and
        // onStartInputView then shows the view for that editor.
        service.onStartInputView(info, false)
        println("input view: ${describe(inputView)}")

        // The input method's window is the system's; here an activity holds the input view.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(inputView)
        // Each character, space included, is pressed as the shown key whose text equals it.
        // Through press, a character with no matching shown key is silently skipped.
        for (key in "ni hao nihao nihaoma ".map { it.toString() }) press(inputView, key)
        // Runs the work posted to the main looper, so that commits and candidate updates finish
        // before the field is read.
        ShadowLooper.idleMainLooper()
        println("host field after typing \"ni hao nihao nihaoma \": \"${field.text}\"")

        // The cast exposes candidateBar and throws if onCreateInputView returned some other view
        // type.
        val bar = (inputView as InputView).candidateBar
        for (key in "ni".map { it.toString() }) press(inputView, key)
        ShadowLooper.idleMainLooper()
        println("candidates for \"ni\": ${bar.shown}")
        // Long-clicks adapter position 1, the second candidate, to open bar.menu. The null-safe
        // calls skip this if that item is not laid out.
        bar.list.layoutManager!!.findViewByPosition(1)?.performLongClick()
        bar.menu?.findViewById<View>(R.id.secondary_text)?.performClick()
        ShadowLooper.idleMainLooper()
        // Prints the candidate order after the pin together with the toast tree that describe
        // builds.
        println("after pinning the second: ${bar.shown}, toast ${bar.toast?.let { describe(it) }}")
        // The print after Undo shows whether the candidate order went back to the one before
        // pinning.
        bar.toast?.findViewById<View>(R.id.candidate_toast_undo)?.performClick()
        println("after Undo: ${bar.shown}")
        // Ends the composition left from typing "ni" before the service is moved to other fields.
        service.commitComposing()

        val app = RuntimeEnvironment.getApplication()
        // Host pinyin, on for the apps that the setting pinyin_enabled_hosts names; the selection
        // updates are the ones the system hands the input method after each change of the field.
        app.getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString("pinyin_enabled_hosts", "com.example.chat").commit()
        // Two fields in one host, with distinct ids 200 and 201, so two fields of the same package
        // can be told apart.
        val chatHost = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chat = List(2) { EditText(chatHost).apply { id = 200 + it } }
        chatHost.setContentView(LinearLayout(chatHost).apply { chat.forEach(::addView) })
        // Three rounds: the first chat field of the enabled package, its second field, then the
        // first field reported as a package that pinyin_enabled_hosts does not name.
        for ((target, pkg) in listOf(chat[0] to "com.example.chat", chat[1] to "com.example.chat", chat[0] to "com.example.other")) {
            val chatInfo = EditorInfo().apply { packageName = pkg }
            val chatConnection = target.onCreateInputConnection(chatInfo)
            (service.onCreateInputMethodInterface() as android.view.inputmethod.InputMethod).startInput(chatConnection, chatInfo)
            // Printed only for the second field: a null session after the switch means the round
            // was reset.
            if (target === chat[1]) println("host pinyin in a second field of $pkg: round ${if (service.hostPinyin.session == null) "reset" else "kept"}")
            // Holds the selection from before each key, which onUpdateSelection takes as the old
            // start and end.
            var selection = 0 to 0
            for (key in "nihao".map { it.toString() }) {
                // onKey goes straight to the service rather than through the input view's keys.
                service.onKey(key)
                val now = Selection.getSelectionStart(target.text) to Selection.getSelectionEnd(target.text)
                // Reports old and new selection and the composing span, and both span getters give
                // -1 when there is no span.
                service.onUpdateSelection(selection.first, selection.second, now.first, now.second,
                    BaseInputConnection.getComposingSpanStart(target.text), BaseInputConnection.getComposingSpanEnd(target.text))
                selection = now
                // With the keys n, i, h, a, o, this prints twice: after "i" the engine composes
                // "ni", and after "o" it composes "nihao".
                if (key == "i" || key == "o") println("host pinyin ($pkg) after typing \"${KeyboardJni.getKeyboardJni().engine.composingText}\": field \"${target.text}\", composing span ${spanOf(target)}")
            }
            // Picks the first candidate the bar shows, and first() throws if the bar is empty.
            service.commitCandidate(bar.shown.first())
            println("host pinyin ($pkg) after picking the candidate: field \"${target.text}\", composing span ${spanOf(target)}")
            // Clears the field so that the next round starts again from selection 0..0.
            target.setText("")
        }

        // Writes the text that the voice-send print is meant to show, into the file that
        // SpeechRecognizer.RESULT_FILE names.
        File(app.filesDir, SpeechRecognizer.RESULT_FILE).writeText("see you at five")
        field.inputType = InputType.TYPE_CLASS_TEXT
        field.imeOptions = EditorInfo.IME_ACTION_SEND
        field.setText("")
        // The listener prints the action id and returns true, so the send action is consumed by
        // the field.
        field.setOnEditorActionListener { _, id, _ -> println("host field performed editor action $id (send)"); true }
        // onCreateInputConnection fills this empty EditorInfo from the field's inputType and
        // imeOptions.
        val sendInfo = EditorInfo()
        (service.onCreateInputMethodInterface() as android.view.inputmethod.InputMethod)
            .startInput(field.onCreateInputConnection(sendInfo), sendInfo)
        // Clicked twice, and the looper is idled after each click, so the work each click posts
        // runs before the next one.
        repeat(2) {
            inputView.findViewWithTag<View>(InputView.BTN_VOICE_SEND).performClick()
            ShadowLooper.idleMainLooper()
        }
        println("host field after voice send: \"${field.text}\"")

        // The device benchmark that ImeService.onCreate started (init again does nothing).
        val bench = SafeServiceManager.get(ImeByteBenchService::class.java)!!
        bench.init()
        // Calling init a second time leaves the benchmark that is already running untouched.
        var benchResult = bench.query()
        // Polls up to 300 times at 10 ms apart, about three seconds, until the result is Success,
        // and the last result is printed either way.
        repeat(300) { if (benchResult !is ImeByteBenchResult.Success) Thread.sleep(10).also { benchResult = bench.query() } }
        println("device benchmark after init: $benchResult; cached: ${ScoreCache.read()}")
        // A fresh implementation queried before its init shows the result a service gives before
        // it starts.
        println("a new bench service before its init: ${ImeByteBenchServiceImpl().query()}")
        println("text organization link exposure: ${SafeServiceManager.get(IAbAutoExposure::class.java)?.resolveExposure()}")
        // Maps the adapter's checkState value through MelveRenInvokerStatus.fromValue when no
        // native library is loaded.
        println("TTNet invoker without its native library: ${MelveRenInvokerStatus.fromValue(TTInvokerAdapter(0).checkState())}")
        // The warmup callback prints only when finishWarmup runs it.
        val worker = PiaWorker().apply { onWarmupFinished = Runnable { println("PIA worker warmup finished") } }
        WarmupModule(app, worker).finishWarmup()
        // runCatching turns a FileLocker failure into the exception's class name, and otherwise
        // prints loaded.
        println("library pieces: Keva ${com.bytedance.keva.BuildConfig.VERSION_NAME}, battery issues ${BatteryExceptionListener.IssueType.entries}, " +
            "privacy data types ${listOf(DataType.CLIPBOARD, DataType.AUDIO, DataType.LAT_AND_LON)}, network certificate ${TokenCert.with("bpea-bytebench_network_state").toJSON()}, " +
            "file locker ${runCatching { FileLocker.getStatus(app.filesDir.path) }.exceptionOrNull()?.javaClass?.simpleName ?: "loaded"}")

        // Screen broadcasts go through the application, and idling the looper delivers them before
        // screenOn is read.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        println("screen off -> service screenOn=${service.screenOn}")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        println("screen on -> service screenOn=${service.screenOn}")
        // The user dictionary may be written after the shutdown broadcast, so the following loop
        // waits for the file.
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        ShadowLooper.idleMainLooper()
        val dict = File(app.filesDir, "dict/" + KeyboardJni.USER_DICT_FILE)
        // Waits up to 100 × 20 ms, that is 2 s, then prints the file's lines, or null if it never
        // appeared.
        repeat(100) { if (!dict.exists()) Thread.sleep(20) }
        println("shutdown -> user dictionary ${dict.name}: ${dict.takeIf { it.exists() }?.readLines()}")

        // Waits up to 2 s until the server holds at least three context entries.
        repeat(100) { if (asrContext.context.size < 3) Thread.sleep(20) }
        println("ASR context applied from the local server: ${asrContext.context}")
        asrContext.stop()

        // The translation panel, against the local translation server that translation_base_url points at.
        val translation = TranslationServer().start()
        // Uses the key that TranslationService reads, so the panel's requests reach the local
        // server.
        app.getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString(TranslationService.BASE_URL_KEY, translation.baseUrl).commit()
        field.setText("")
        // The field becomes multi-line and is restarted through startInput, so the service sees
        // the new inputType.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        val translateInfo = EditorInfo()
        (service.onCreateInputMethodInterface() as android.view.inputmethod.InputMethod)
            .startInput(field.onCreateInputConnection(translateInfo), translateInfo)
        inputView.findViewWithTag<View>(InputView.BTN_TRANSLATE).performClick()
        // panel!! throws if the translate button did not open the panel.
        val panel = inputView.panel!!
        // Labels are clicked in order, Auto first. Picking the language that is already current
        // makes setLanguage return early.
        for (label in listOf("Auto", "German")) {
            val found = ArrayList<View>().also { panel.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            // findViewsWithText can match hidden views, so only a shown match is taken, and its
            // parents are climbed until one is clickable.
            var view = found.first { it.isShown }
            while (!view.isClickable) view = view.parent as View
            view.performClick()
            // Advances the main looper 500 ms so that the work posted by the language change can
            // run.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        // The keys stay shown under the translation panel, and a press types into its source field.
        for (key in "good morning".map { it.toString() }) press(inputView, key)
        // Waits until the host field shows text, pumping 16 ms of looper time up to 300 times.
        repeat(300) { if (field.text.isEmpty()) Thread.sleep(10).also { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) } }
        println("translation panel (target German) after pressing the shown keys \"good morning\": ${describe(inputView.inputViewRoot)}, " +
            "host field shows \"${field.text}\", composing span ${spanOf(field)}")
        press(inputView, InputView.ENTER)
        ShadowLooper.idleMainLooper()
        // Prints whether the shown Enter closed the panel and what reached the host field.
        println("after the shown ⏎ the panel is ${if (inputView.panel == null) "closed" else "open"}, host field \"${field.text}\", composing span ${spanOf(field)}")
        // The emoji panel is opened to print its layout, then clicked again before the translation
        // server stops.
        inputView.findViewWithTag<View>(InputView.BTN_EMOJI).performClick()
        println("the emoji panel in place of the keys: ${describe(inputView.inputViewRoot)}")
        inputView.findViewWithTag<View>(InputView.BTN_EMOJI).performClick()
        translation.stop()

        // The sign-in stand-in's user, and the local sync server that the setting sync_base_url points at.
        val sync = SyncServer().start()
        // Written before sign-in and before the settings page is built, so sync requests go to
        // this local server.
        app.getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString(NetworkLexiconSyncUtil.BASE_URL_KEY, sync.baseUrl).commit()
        // An 8×8 ARGB PNG is written to the files directory and given to signIn as a file URI for
        // the avatar.
        val avatar = File(app.filesDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The server's records are keyed by this user id, "user-1", which the print further down
        // reads.
        SignInService.signIn(app, "user-1", avatar.toURI().toString())
        // setup() drives the activity through create, start and resume, so the page is laid out
        // before findViewById.
        val settings = Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
        println("settings: ${settings.title} ${describe(settings.findViewById<View>(android.R.id.content)!!)}")
        settings.findViewById<View>(R.id.toolbox_avatar_option).performClick()
        // Compares the style saved by the click with the style a new ToolboxPanel picks up.
        println("toolbox style picked: ${ToolboxPanel.savedStyle(app)}, the keyboard's toolbox uses ${ToolboxPanel(app) {}.style}")
        // Opens the data-sync entry by its shown string, searching from the content root.
        press(settings.findViewById(android.R.id.content), app.getString(R.string.account_enable_data_sync))
        ShadowLooper.idleMainLooper()
        // Toggles the personal-lexicon switch, which the print then shows as off, before syncing.
        settings.findViewById<ImeListItemView>(R.id.sync_personal_lexicon).switchButton.performClick()
        settings.findViewById<View>(R.id.sync_now).performClick()
        // Polls until any toast appears: up to 300 rounds of a 10 ms sleep plus 100 ms of looper
        // time.
        repeat(300) {
            if (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(10).also { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        }
        println("data sync (personal lexicon off) -> sync now: ${describe(settings.findViewById<View>(android.R.id.content)!!)}")
        // Prints null for either list if the server never received user-1.
        println("popup \"${ShadowToast.getTextOfLatestToast()}\", the server holds phrases ${sync.users["user-1"]?.phrases} and words ${sync.users["user-1"]?.userWords}")
        sync.stop()

        // Offline voice, against the local model server that model_base_url points at.
        val models = ModelServer().start()
        // Two models: 300,000 bytes cycling through 0..6 with version "1", and 200,000 bytes of 5
        // with version "2".
        models.models["acllmtest"] = ModelServer.Model("1", ByteArray(300_000) { (it % 7).toByte() })
        models.models["ime_asr_enhanced"] = ModelServer.Model("2", ByteArray(200_000) { 5 })
        // Each chunk is delayed 3 ms so that the download's progress can be seen midway.
        models.delayPerChunkMs = 3
        app.getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString(EpResourceClientFactory.BASE_URL_KEY, models.baseUrl).commit()
        // Leaves the data-sync page so that the offline voice entry can be pressed.
        settings.onBackPressed()
        ShadowLooper.idleMainLooper()
        press(settings.findViewById(android.R.id.content), app.getString(R.string.offline_voice_title))
        ShadowLooper.idleMainLooper()
        // A lambda rather than a value, so the progress bar is looked up again after the page
        // changes.
        val primary = { settings.findViewById<ImeTextProgressBar>(R.id.offline_primary_action) }
        // Polls up to 600 times, each round sleeping 10 ms and advancing the looper 20 ms, and
        // stops once done holds. A timeout simply falls through to the next print.
        fun pump(done: () -> Boolean) = repeat(600) { if (!done()) Thread.sleep(10).also { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) } }
        // Waits until the download button shows a size containing "MB".
        pump { settings.findViewById<TextView>(R.id.offline_download_now).text.contains("MB") }
        println("offline voice: ${describe(settings.findViewById(R.id.settings_page))}")
        settings.findViewById<View>(R.id.offline_download_now).performClick()
        // Waits for progress between 30 and 90, so the print catches the download midway.
        pump { primary().progress in 30..90 }
        println("offline voice downloading the basic model: [${primary().text}] progress ${primary().progress}")
        // The download counts as finished once the primary action shows the delete text.
        pump { primary().text == app.getString(R.string.asr_download_model_tip_delete) }
        println("offline voice after the download: ${describe(settings.findViewById(R.id.settings_page))}, enabled record ${EnabledModelRegistry.enabledRecord()}")
        settings.findViewById<View>(R.id.offline_enhanced_row).performClick()
        // The wait needs both the delete text and ENHANCED as the enabled model.
        pump { primary().text == app.getString(R.string.asr_download_model_tip_delete) && EnabledModelRegistry.enabledRecord()?.model?.name == "ENHANCED" }
        println("enhanced model (device CPU score ${BenchScoreProvider.current()?.cpuScore}) in place of the basic one: " +
            "${describe(settings.findViewById(R.id.settings_page))}, enabled record ${EnabledModelRegistry.enabledRecord()}")
        // Clicking delete opens the confirm popup under OFFLINE_MODEL_DELETE_TIPS, and the
        // positive button of the latest AlertDialog then confirms it.
        primary().performClick()
        println("delete popup showing: ${PopupManager.getInstance().isShowing(WindowId.OFFLINE_MODEL_DELETE_TIPS)}")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The download choices show again once the delete has gone through.
        pump { settings.findViewById<View>(R.id.offline_download_choices).visibility == View.VISIBLE }
        println("after deleting: enabled record ${EnabledModelRegistry.enabledRecord()}, model files ${File(app.filesDir, "models").walk().filter { it.isFile }.map { it.name }.toList()}")
        // Keeps the original model so that it can be put back after the md5 round.
        val basicModel = models.models.getValue("acllmtest")
        // The same bytes with a different advertised md5. The wait is for the retry text, and the
        // print shows the tip the page gives.
        models.models["acllmtest"] = ModelServer.Model("1", basicModel.bytes, advertisedMd5 = "0".repeat(32))
        settings.findViewById<View>(R.id.offline_basic_row).performClick()
        settings.findViewById<View>(R.id.offline_download_now).performClick()
        pump { primary().text == app.getString(R.string.asr_download_model_tip_retry) }
        println("basic model whose advertised md5 is wrong: [${settings.findViewById<TextView>(R.id.offline_action_tip).text}] [${primary().text}]")
        models.models["acllmtest"] = basicModel
        // With the original model restored, the primary button now retries the download.
        primary().performClick()
        pump { primary().text == app.getString(R.string.asr_download_model_tip_delete) }
        println("retry once the server serves the right md5: enabled record ${EnabledModelRegistry.enabledRecord()?.model}")
        // Chunks slowed to 30 ms leave time to click during the enhanced download.
        models.delayPerChunkMs = 30
        settings.findViewById<View>(R.id.offline_enhanced_row).performClick()
        pump { primary().progress > 0 }
        println("replacing by the enhanced model: [${primary().text}]")
        // Clicking the primary button mid-download is what the print below calls cancelled,
        // showing the model still enabled and the files left.
        primary().performClick()
        pump { primary().text == app.getString(R.string.asr_download_model_tip_delete) }
        println("cancelled: still enabled ${EnabledModelRegistry.enabledRecord()?.model}, model files ${File(app.filesDir, "models").walk().filter { it.isFile }.map { it.name }.toList()}")
        models.stop()
    }

    /**
     * Gives the composing span as start..end, or "none" when getComposingSpanStart is -1.
     */
    private fun spanOf(field: EditText) =
        BaseInputConnection.getComposingSpanStart(field.text).let { if (it < 0) "none" else "$it..${BaseInputConnection.getComposingSpanEnd(field.text)}" }

    /**
     * Walks every child depth-first and clicks each shown TextView whose text equals label. It
     * does not stop at the first match, so two shown keys with the same label both get clicked,
     * and no match does nothing.
     */
    private fun press(root: View, label: String) {
        if (root is TextView && root.isShown && root.text.toString() == label) {
            root.performClick()
        } else if (root is ViewGroup) {
            for (i in 0 until root.childCount) press(root.getChildAt(i), label)
        }
    }

    /**
     * CompoundButton is tested before TextView because it is a TextView. For example, a
     * LinearLayout holding [A] and a gone view prints as LinearLayout([A] -).
     */
    private fun describe(view: View): String = when {
        view.visibility == View.GONE -> "-"
        view is CompoundButton -> if (view.isChecked) "[on]" else "[off]"
        view is TextView -> "[${view.text}]"
        view is ViewGroup -> view.javaClass.simpleName +
            (0 until view.childCount).joinToString(" ", "(", ")") { describe(view.getChildAt(it)) }
        else -> view.javaClass.simpleName
    }
}
