/*
 * Shows one page in a full-screen frame with the container id. The page comes from the page_id
 * extra via AppPages and is placed with createScreenModel. finish can hand over to InitActivity to
 * load another app.
 */
package com.tormenix.previewer.activities

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.pages.AppPages
import app.pages.createScreenModel
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R

// Shows the page named by "page_id" (or the chat) over the main screen; an interstitial opens "new_app_url" when closed
class ModalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // The chat title is set even when no page is found below.
        if (intent.getBooleanExtra("is_chat", false)) setTitle(R.string.chat_title)
        // With no matching page, the activity stays open with an empty frame.
        val page = AppPages.findPage(intent.getStringExtra("page_id")) ?: return
        // Skipped on recreation, because the fragment manager restores the fragment.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.container, createScreenModel(page)).commit()
    }

    override fun finish() {
        // Starts InitActivity only when is_interstitial is set and new_app_url is present;
        // is_previewer is passed on as is_app_previewed.
        intent.getStringExtra("new_app_url")?.takeIf { intent.getBooleanExtra("is_interstitial", false) }?.let {
            startActivity(Intent(this, InitActivity::class.java).putExtra("load_new_app_in_vision", true)
                .putExtra("new_app_url", it).putExtra("is_app_previewed", intent.getBooleanExtra("is_previewer", false)))
        }
        super.finish()
    }
}
