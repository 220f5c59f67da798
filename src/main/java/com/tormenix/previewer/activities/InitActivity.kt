/*
 * Shows the launch screen and starts loading an app. onCreate reads the intent extras and
 * publishes any new app URL, then runs AppLaunchTask in the activity's lifecycle scope with the
 * updating_json flag. fetchConfigEndpoint fetches server secrets off the main thread and saves the
 * config only on a 200 response that carries one.
 */
package com.tormenix.previewer.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.pages.PageHelpers
import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tasks.AppLaunchTask
import timber.log.Timber

// The launch screen: loads the app (AppLaunchTask), then hands over to BravoActivity.
class InitActivity : AppCompatActivity() {
    // The app's URL when a new app is opened (new_app_url).
    var previewUrl: String? = null
    // A refresh reloads the stored app instead of fetching it.
    var isRefreshing = false
    var unlink = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_init)
        previewUrl = intent.getStringExtra("new_app_url")
        isRefreshing = intent.getBooleanExtra("is_refreshing", false)
        unlink = intent.getBooleanExtra("unlink", false)
        // The URL to load, read by the launch's fetch.
        previewUrl?.let { BravoApp.currentAppUrl = it }
        val updatingJson = intent.getBooleanExtra("updating_json", false)
        // The launch coroutine is cancelled if the activity is destroyed before it finishes.
        lifecycleScope.launch { AppLaunchTask(this@InitActivity, updatingJson).run() }
    }

    // Fetches the app's secrets from the config endpoint and keeps them; a failure is logged.
    suspend fun fetchConfigEndpoint() {
        // runCatching turns any exception into a null response, which then takes the failure
        // branch.
        val response = withContext(Dispatchers.IO) { runCatching { PageHelpers.fetchServerSecrets() } }.getOrNull()
        val config = response?.config
        if (response?.code == 200 && config != null) PreviewerUtils.saveConfig(config)
        else Timber.e("Config endpoint call failed: %s", response?.message)
    }
}
