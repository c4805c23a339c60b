/*
 * Tests HapticsPlayer under Robolectric by calling its static API against the shadowed system
 * vibrator, then checking what the shadow recorded and what the player printed. Before each test,
 * System.out is redirected into a byte buffer and debug logging is switched on, so assertions can
 * search the log text. After each test, the real stdout is restored. Some tests overwrite
 * Build.VERSION.SDK_INT by reflection to act as an older platform.
 */
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HapticsPlayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The ShadowVibrator lets tests set amplitude capability and read back the last vibration, its
     * duration and its attributes.
     */
    private val vibrator = shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    private val out = ByteArrayOutputStream()
    private val stdout = System.out

    private fun log() = out.toString("UTF-8")

    @Before
    fun captureLog() {
        // Autoflush is on, so each printed line reaches the buffer before log() reads it.
        System.setOut(PrintStream(out, true, "UTF-8"))
        HapticsPlayer.setDebug(true)
    }

    @After
    fun restoreLog() = System.setOut(stdout)

    @Test
    fun isSupportedFromApi26() = assertTrue(HapticsPlayer.isSupported(context))

    @Test
    fun amplitudeControlFollowsTheVibrator() {
        vibrator.setHasAmplitudeControl(true)
        assertTrue(HapticsPlayer.isSupportedAmplitudeControl(context))
        vibrator.setHasAmplitudeControl(false)
        assertFalse(HapticsPlayer.isSupportedAmplitudeControl(context))
    }

    @Test
    fun playClickPlaysTheClickEffectAsGameAudio() {
        HapticsPlayer.playClick(context)
        // Played segments come from a static ShadowVibrator field read by reflection, and single()
        // fails unless exactly one segment was recorded.
        val played = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        assertEquals(VibrationEffect.EFFECT_CLICK, (played.single() as PrebakedSegment).effectId)
        val attributes = vibrator.vibrationAttributesFromLastVibration as VibrationAttributes
        assertEquals(AudioAttributes.USAGE_GAME, attributes.originalAudioUsage)
        assertTrue(log().contains("[Haptics Player (Android)] Play Click"))
    }

    @Test
    fun playOneShotPlaysWithIntensityHeldWithin1To255() {
        // The intensity of 300 is clamped down to 255, and the later 0 is raised to 1. The second
        // call is the one the shadow keeps, so its duration reads 60.
        HapticsPlayer.playOneShot(context, 300, 50)
        assertTrue(log().contains("Play OneShot (intensity: 255, duration: 50)"))
        HapticsPlayer.playOneShot(context, 0, 60)
        assertTrue(log().contains("Play OneShot (intensity: 1, duration: 60)"))
        assertTrue(vibrator.isVibrating)
        assertEquals(60L, vibrator.milliseconds)
    }

    @Test
    fun refusedPlaybackIsCaughtAndLogged() {
        HapticsPlayer.playOneShot(context, 128, -20)
        assertFalse(vibrator.isVibrating)
        // -20 is held at 0, which the platform refuses
        assertTrue(log().contains("再生時にエラーが発生したため、キャンセルしました。\n"))
        // The logged error text carries the clamped duration.
        assertTrue(log().contains("duration=0"))
    }

    @Test
    fun unsupportedDeviceSkipsAndLogs() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        vibrator.setHasAmplitudeControl(true)
        assertFalse(HapticsPlayer.isSupported(context))
        assertFalse(HapticsPlayer.isSupportedAmplitudeControl(context))
        HapticsPlayer.playClick(context)
        HapticsPlayer.playOneShot(context, 128, 50)
        assertFalse(vibrator.isVibrating)
        // Splitting on the message gives n plus one pieces for n occurrences, so subtracting one
        // counts both skips at API 25.
        assertEquals(2, log().split("サポートされていないデバイスのため、再生をスキップしました。").size - 1)
        // The click effect comes with API 29: on 26 to 28 playClick skips too
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        HapticsPlayer.playClick(context)
        // At API 28 only the click skips, which raises the count from two to three.
        assertEquals(3, log().split("サポートされていないデバイスのため、再生をスキップしました。").size - 1)
    }

    @Test
    fun setDebugTurnsTheLogOnAndOff() {
        HapticsPlayer.playClick(context)
        assertTrue(log().startsWith("[Haptics Player (Android)] "))
        // Clearing the buffer leaves only output written after debug is turned off.
        out.reset()
        HapticsPlayer.setDebug(false)
        HapticsPlayer.playClick(context)
        assertEquals("", log())
    }
}
