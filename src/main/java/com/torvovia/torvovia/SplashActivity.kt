/*
 * Shows a splash image with a zoom-in animation. When the animation ends, it opens ResimAl with a
 * left-to-right transition and finishes, so pressing back does not return to the splash.
 */
package com.torvovia.torvovia

import android.content.Intent
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import maes.tech.intentanim.CustomIntent

class SplashActivity : AppCompatActivity(), Animation.AnimationListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val myanim: Animation =
            AnimationUtils.loadAnimation(this.applicationContext, R.anim.zoom_in)
        val mImageView =
            findViewById<ImageView>(R.id.imageView2)
        mImageView.startAnimation(myanim)
        myanim.setAnimationListener(this)
    }


    override fun onAnimationStart(animation: Animation?) {

    }

    /**
     * The transition is applied right after startActivity, and finish removes the splash from the
     * back stack.
     */
    override fun onAnimationEnd(animation: Animation?) {
        startActivity(Intent(this, ResimAl::class.java))
        CustomIntent.customType(this, "left-to-right")
        finish()
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

}
