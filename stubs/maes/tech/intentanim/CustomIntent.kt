// Stand-in for the intent-animation library (not on Maven Central): the "left-to-right" transition
// with the framework's slide animations.
package maes.tech.intentanim

import android.app.Activity
import android.content.Context

object CustomIntent {
    fun customType(context: Context, type: String) {
        // Other type names do nothing in this stub, unlike the library.
        if (type == "left-to-right") {
            (context as Activity).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }
}
