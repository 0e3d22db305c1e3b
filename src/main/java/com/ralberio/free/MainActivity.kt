/*
 * Starts the app: ThemeMode.init loads the theme mode first, then the Compose content shows
 * RalberioApp inside RalberioTheme.
 */
package com.ralberio.free

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralberio.free.ui.RalberioApp
import com.ralberio.free.ui.theme.RalberioTheme
import com.ralberio.free.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeMode.init(this)
        setContent { RalberioTheme { RalberioApp() } }
    }
}
