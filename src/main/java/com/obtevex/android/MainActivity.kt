package com.obtevex.android

import android.content.Intent
import android.os.Bundle
import com.obtevex.android.fragments.screen.HomeFragment

/**
 * The launcher activity: shows the home screen on first creation and hands activity results on to
 * the screen fragment, which starts its requests through this activity.
 */
class MainActivity : MainController() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragments back from the saved state, so the home screen is
        // added only when there is none.
        if (savedInstanceState == null) {
            addFirstFragment(HomeFragment.newInstance(), false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragmentScreen?.onActivityResult(requestCode, resultCode, data)
    }
}
