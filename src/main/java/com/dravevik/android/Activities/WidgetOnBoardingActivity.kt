/*
 * Shows a widget onboarding screen drawn edge to edge, with the system bar sizes applied as
 * padding on the root view. The activity closes when its close button is tapped.
 */
package com.dravevik.android.Activities

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dravevik.android.R

class WidgetOnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_widget_onboarding)
        // Without this padding, edge-to-edge content would sit under the status and navigation
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { v, insets -> applySystemBarInsets(v, insets) }

        val closeBtn = findViewById<ImageButton>(R.id.close_modal_widget)
        closeBtn.setOnClickListener { v ->
            finish()
        }

    }

    private fun applySystemBarInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Returning the insets unconsumed lets child views still receive them.
        return insets
    }
}
