/*
 * The settings screen, the app's launcher activity: it lists the settings pages.
 */
package com.bytedance.android.doubaoime.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class SettingsActivityNext : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })
    }
}
