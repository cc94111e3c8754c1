/*
 * Checks that SplashActivity starts nothing during create, then, once resumed and two seconds have
 * run on the main looper, starts ResimAl with the framework's slide-in-left and slide-out-right
 * transition.
 */
package com.torvovia.torvovia

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun zoomInEndsThenResimAlOpensLeftToRight() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).create()
        val splash = shadowOf(controller.get())
        // peekNextStartedActivity leaves the queue intact, so the later nextStartedActivity still
        // sees the first start.
        assertNull(splash.peekNextStartedActivity())
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ResimAl::class.java.name, splash.nextStartedActivity.component!!.className)
        assertEquals(android.R.anim.slide_in_left, splash.pendingTransitionEnterAnimationResourceId)
        assertEquals(android.R.anim.slide_out_right, splash.pendingTransitionExitAnimationResourceId)
    }
}
