package com.calnevia.live.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calnevia.live.databinding.ActivityLogBinding
import com.calnevia.live.logging.PureLiveLogger

internal class LogActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val binding = ActivityLogBinding.inflate(layoutInflater).also { setContentView(it.root) }

		binding.logText.text = PureLiveLogger.readLog()
		// Posted to run one millisecond later so the scroll happens after the new text has been
		// laid out and its height is known; the scroll view stops at the end of the text.
		Handler(Looper.getMainLooper()).postDelayed({ binding.scrollView.scrollTo(0, binding.logText.height) }, 1L)

		binding.clearButton.setOnClickListener {
			PureLiveLogger.clearLog()
			// Clears both the stored log and the text on screen so the two stay in step.
			binding.logText.text = ""
		}

		binding.copyButton.setOnClickListener {
			// Clipboard failures are printed and swallowed, so the copy button never crashes the
			// screen.
			try {
				val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
				val clip = ClipData.newPlainText("log", binding.logText.text)
				clipboard.setPrimaryClip(clip)
				Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
}
