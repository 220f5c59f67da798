package com.tormenix.previewer.activities

import androidx.appcompat.app.AppCompatActivity

// Opened by a long press on the main screen
class LongPressActivity : AppCompatActivity()
