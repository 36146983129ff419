package com.obtevex.android

import android.Manifest
import android.os.Bundle
import com.obtevex.android.fragments.FragmentScreen
import com.obtevex.android.fragments.FragmentWrapper

// Overlay content for the tests: a fragment with an empty layout under the tag it is given
class Overlay : FragmentWrapper() {
    override fun tag(): String {
        // Read from the arguments, so a restored fragment keeps its tag; one made without tagged()
        // throws.
        return requireArguments().getString("tag")!!
    }

    companion object {
        fun tagged(tag: String): Overlay {
            val overlay = Overlay()
            overlay.arguments = Bundle().apply { putString("tag", tag) }
            return overlay
        }
    }
}

// A second screen for the tests, which also needs the camera
class CameraScreen : FragmentScreen() {
    init {
        // Device.launch grants only INTERNET, so this screen's check finds CAMERA missing.
        permissions = arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
    }

    companion object {
        fun create(): CameraScreen {
            val screen = CameraScreen()
            screen.arguments = Bundle()
            return screen
        }
    }
}
