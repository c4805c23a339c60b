/*
 * Plays short vibrations on Android through the system vibrator service, guarded by API-level
 * checks. Each public call looks up the vibrator, checks support, builds a VibrationEffect and
 * plays it with game-usage audio attributes. Errors are caught and only logged. Logging goes
 * through one shared debug flag in the companion object, which setDebug switches on or off.
 */
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.math.max
import kotlin.math.min

class HapticsPlayer {
    companion object {

        /**
         * This flag is shared by every call and starts false, so debugOutput prints nothing until
         * setDebug(true) is called.
         */
        private var debug: Boolean = false

        @JvmStatic
        private fun debugOutput(message: String) {
            if (!debug) {
                return
            }
            println("[Haptics Player (Android)] " + message)
        }

        @JvmStatic
        private fun getVibrator(context: Context): Vibrator {
            return context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        @JvmStatic
        private fun isSupported(vibrator: Vibrator): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }

        @JvmStatic
        private fun isSupportedAmplitudeControl(vibrator: Vibrator): Boolean {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vibrator.hasAmplitudeControl())
        }

        @JvmStatic
        fun isSupported(context: Context): Boolean {
            return isSupported(getVibrator(context))
        }

        @JvmStatic
        fun isSupportedAmplitudeControl(context: Context): Boolean {
            return isSupportedAmplitudeControl(getVibrator(context))
        }

        @JvmStatic
        fun playClick(context: Context) {
            val vibrator = getVibrator(context)
            // createPredefined comes with API 29; below it the call would throw an Error, not an Exception.
            if (!isSupported(vibrator) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                debugOutput("サポートされていないデバイスのため、再生をスキップしました。")
                return
            }
            // Any exception while building or playing the effect is caught and only logged, so
            // callers never see a failure.
            try {
                val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                debugOutput("Play Click")
                // These attributes tag the vibration as sonification for game use.
                vibrator.vibrate(
                    vibrationEffect,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(
                            AudioAttributes.USAGE_GAME
                        ).build()
                )
            } catch (e: Exception) {
                debugOutput(
                    "再生時にエラーが発生したため、キャンセルしました。\n" +
                            e.message
                )
            }
        }

        @JvmStatic
        fun playOneShot(context: Context, intensity: Int, duration: Long) {
            val vibrator = getVibrator(context)
            if (!isSupported(vibrator)) {
                debugOutput("サポートされていないデバイスのため、再生をスキップしました。")
                return
            }
            // Amplitude must be within 1..255 and duration must not be negative
            val safeIntensity = max(min(intensity, VibrationEffect.MAX_AMPLITUDE), 1)
            val safeDuration = max(duration, 0L)
            try {
                val vibrationEffect = VibrationEffect.createOneShot(safeDuration, safeIntensity)
                debugOutput("Play OneShot (intensity: $safeIntensity, duration: $safeDuration)")
                vibrator.vibrate(
                    vibrationEffect,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(
                            AudioAttributes.USAGE_GAME
                        ).build()
                )
            } catch (e: Exception) {
                debugOutput(
                    "再生時にエラーが発生したため、キャンセルしました。\n" +
                            e.message
                )
            }
        }

        @JvmStatic
        fun setDebug(debug: Boolean) {
            // The flag lives in the companion object, so this changes logging for all later calls.
            this.debug = debug
        }
    }
}
