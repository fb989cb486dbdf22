package tv.own.owntv

import android.os.Build

import androidx.compose.runtime.State

import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.theme.AnimationLevel

// ---- Splash screen (Android 13+) ----

/** Uses the still launch theme for the applied icon when animations are off; the default theme otherwise. */
internal fun MainActivity.applySplashScreenTheme(animationLevel: State<AnimationLevel>) {
    // Activity.getSplashScreen exists only from API 33, so older versions skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val stillLaunch = animationLevel.value == AnimationLevel.OFF
        // A theme id of 0 selects the default splash theme.
        splashScreen.setSplashScreenTheme(
            if (stillLaunch) stillLaunchTheme(AppIconSwitcher.applied(this))
            else 0,
        )
    }
}
