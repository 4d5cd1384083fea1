/*
 * Drives AdvancedEnhancerEngine under Robolectric through a context whose Resources can be told to
 * fail on chosen raw resources, so a test can force a model or preprocessor load to fail partway
 * through. Inputs are synthetic photos. update() pushes all twelve settings and then reads the
 * result. Tests call setInputImage, then updateParams, then getResultBitmap in that order. Results
 * are judged in two ways: by instance identity, which shows whether the engine cached or
 * recomputed, and by pixel statistics such as mean luma, luma deviation, chroma and channel
 * spread.
 */
package app.enhancer

import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import com.fzones.removeit.R
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvancedEnhancerEngineTest {

    /**
     * Rebuilt before every test; previewIsEnhancedOnTheGridOfTheFullSizePhoto swaps in an engine
     * on the plain application, which failingRaw cannot reach.
     */
    private lateinit var engine: AdvancedEnhancerEngine

    // Raw resources that fail to open while their ids are here
    private val failingRaw = mutableSetOf<Int>()

    /**
     * JUnit makes a new test instance per test, so failingRaw starts empty and an engine never
     * carries cache or failures across tests.
     */
    @Before
    fun createEngine() {
        val app = RuntimeEnvironment.getApplication()
        // Shares the app's assets, metrics and configuration, so every lookup behaves as the app's
        // own; only openRawResource is intercepted, throwing the same NotFoundException type
        // Resources uses for a missing id.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int): InputStream =
                if (id in failingRaw) throw NotFoundException("raw $id") else super.openRawResource(id)
        }
        // The engine only sees the failing resources because they come back from getResources on
        // this wrapper.
        engine = AdvancedEnhancerEngine(object : ContextWrapper(app) {
            override fun getResources() = resources
        })
    }

    // Dark to bright gradients with an 8-pixel checker in blue and a red corner
    private fun photo(width: Int = 64, height: Int = 64, shift: Int = 0): Bitmap {
        // Row-major: x = it % width, y = it / width, matching createBitmap's stride of width; with
        // width 64, index 130 is x 2, y 2, inside the red corner.
        val pixels = IntArray(width * height) {
            val x = it % width
            val y = it / width
            // The 12x12 red corner is what enhance must keep red at (5, 5); elsewhere red peaks at
            // 30 + 63*190/64 = 217, so a shift up to 36 stays at or below 253.
            if (x < 12 && y < 12) Color.rgb(200, 30, 30)
            else Color.rgb(30 + x * 190 / width + shift, 20 + y * 190 / height, 60 + (x / 8 + y / 8) % 2 * 60)
        }
        // Built from an int array this is ARGB_8888; the RGB_565 copy in
        // enhanceHandsBackTheInputItselfWhenItFails is what makes enhance fail.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    // Every setting at its neutral value unless it is named
    private fun update(
        blurIteration: Int = 1,
        localContrastDegree: Float = 0f,
        localContrastDarkBoost: Float = 0f,
        spatialMidTone: Float = 0.5f,
        spatialTonalWidth: Float = 0.5f,
        spatialAreasDark: Float = 0f,
        spatialAreasBright: Float = 0f,
        spatialPreserveTones: Boolean = true,
        brightnessDegree: Float = 0f,
        colorCorrectDegree: Float = 0f,
        saturationDegree: Float = 1f,
        saturationLocalBoost: Float = 0f,
    ): Bitmap {
        // Positional, in updateParams' order; with the defaults the result should match the input
        // within 2 levels, as setInputImageWithoutAPreviewGivesTheFullSizeResult checks.
        engine.updateParams(
            blurIteration, localContrastDegree, localContrastDarkBoost, spatialMidTone,
            spatialTonalWidth, spatialAreasDark, spatialAreasBright, spatialPreserveTones,
            brightnessDegree, colorCorrectDegree, saturationDegree, saturationLocalBoost
        )
        return engine.getResultBitmap()
    }

    private fun pixels(image: Bitmap) =
        IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }

    /**
     * Tolerates 2 levels per channel for rounding in the pipeline; alpha is not compared.
     */
    private fun assertSamePicture(expected: Bitmap, actual: Bitmap) {
        assertEquals(expected.width, actual.width)
        assertEquals(expected.height, actual.height)
        pixels(expected).zip(pixels(actual)).forEach { (e, a) ->
            for (shift in intArrayOf(0, 8, 16)) {
                // Shifts 0, 8 and 16 pick blue, green and red out of the packed ARGB int.
                assertTrue(abs((e shr shift and 255) - (a shr shift and 255)) <= 2)
            }
        }
    }

    /**
     * Rec. 601 weights, so a white pixel scores 255 and a pure red one about 76.
     */
    private fun luma(pixel: Int) = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)

    private fun meanLuma(image: Bitmap) = pixels(image).map { luma(it) }.average()

    /**
     * Population standard deviation of luma, used as the contrast measure.
     */
    private fun lumaDeviation(image: Bitmap): Double {
        val mean = meanLuma(image)
        return sqrt(pixels(image).map { (luma(it) - mean) * (luma(it) - mean) }.average())
    }

    /**
     * Max minus min channel per pixel: 0 for any gray, 170 for the red corner's 200, 30, 30.
     */
    private fun meanChroma(image: Bitmap) = pixels(image).map {
        maxOf(Color.red(it), Color.green(it), Color.blue(it)) - minOf(Color.red(it), Color.green(it), Color.blue(it))
    }.average()

    /**
     * Spread between the largest and smallest whole-image channel means, a measure of colour cast.
     */
    private fun channelMeanSpread(image: Bitmap): Double {
        val means = listOf(Color::red, Color::green, Color::blue).map { channel -> pixels(image).map(channel).average() }
        return means.max() - means.min()
    }

    @Test
    fun enhanceGivesANewPictureOfTheSameSizeFromTheModel() {
        val image = photo(40, 30)
        // After the image come the twelve settings in updateParams' order, then two ints left at
        // 0.
        val neutral = engine.enhance(image, 1, 0f, 0f, 0.5f, 0.5f, 0f, 0f, true, 0f, 0f, 1f, 0f, 0, 0)
        assertNotSame(image, neutral)
        assertSamePicture(image, neutral)

        val enhanced = engine.enhance(image, 1, 1.5f, 0.2f, 0.5f, 0.5f, 0.7f, 0.2f, true, 0f, 0f, 1f, 0.2f, 0, 0)
        assertFalse(pixels(image).contentEquals(pixels(enhanced)))
        val red = enhanced.getPixel(5, 5)
        // Red must stay more than 100 above both other channels after enhancing.
        assertTrue(Color.red(red) > Color.green(red) + 100 && Color.red(red) > Color.blue(red) + 100)

        // A failed reload of the model after the run keeps the run's output
        failingRaw += R.raw.simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias
        assertNotSame(image, engine.enhance(image, 1, 0f, 0f, 0.5f, 0.5f, 0f, 0f, true, 0f, 0f, 1f, 0f, 0, 0))
    }

    @Test
    fun enhanceHandsBackTheInputItselfWhenItFails() {
        // An RGB_565 copy makes the run fail, and the caller must get back the very same object.
        val notArgb = photo(16, 16).copy(Bitmap.Config.RGB_565, true)
        assertSame(notArgb, engine.enhance(notArgb, 1, 0f, 0f, 0.5f, 0.5f, 0f, 0f, true, 0f, 0f, 1f, 0f, 0, 0))
    }

    @Test
    fun setInputImageWithoutAPreviewGivesTheFullSizeResult() {
        val image = photo(40, 30)
        engine.setInputImage(image, null, null)
        assertSamePicture(image, update())
    }

    @Test
    fun setInputImageWithAPreviewGivesItsResultAtTwiceTheComputedSize() {
        // Pairs are (previewHeight, previewWidth); the index shifts each photo so no input repeats
        // an earlier one's pixels.
        val sizes = listOf(Pair(10, null), Pair(null, 10), Pair(7, 9)).mapIndexed { shift, (height, width) ->
            engine.setInputImage(photo(60, 40, shift), height, width)
            update().let { Pair(it.width, it.height) }
        }
        // For 60x40 the computed sizes are 15x10, 10x6 and 9x7; width 10 gives height 40*10/60 =
        // 6.67, cut down to 6, doubled to 12.
        assertEquals(listOf(Pair(30, 20), Pair(20, 12), Pair(18, 14)), sizes)
    }

    @Test
    fun updateParamsChangesTheResult() {
        engine.setInputImage(photo(), null, null)
        val before = update()
        // A change of 0.1 in brightness must lift mean luma by over 20 levels and produce a new
        // bitmap.
        val brighter = update(brightnessDegree = 0.1f)
        assertNotSame(before, brighter)
        assertTrue(meanLuma(brighter) > meanLuma(before) + 20)
    }

    @Test
    fun getResultBitmapIsCachedUntilTheInputChanges() {
        engine.setInputImage(photo(), 16, null)
        val first = update()
        assertSame(first, engine.getResultBitmap())
        // Repeating identical settings through updateParams still returns the cached instance.
        assertSame(first, update())

        engine.setInputImage(photo(shift = 10), null, null)
        val full = engine.getResultBitmap()
        assertNotSame(first, full)
        assertSame(full, engine.getResultBitmap())

        // A failed run is not kept, so the next call runs again
        for (previewHeight in listOf(16, null)) {
            // Shifts of 36 and 20 keep each input's pixels unlike every earlier one, and the loop
            // covers both the preview and the full-size path.
            engine.setInputImage(photo(shift = 20 + (previewHeight ?: 0)), previewHeight, null)
            // Failing the preprocessor makes the run fail; clearing it before the next call lets
            // that call succeed.
            failingRaw += R.raw.preprocessor
            val failed = engine.getResultBitmap()
            failingRaw.clear()
            assertNotSame(failed, engine.getResultBitmap())
        }
    }

    @Test
    fun equalPixelsKeepTheInputAndTheCache() {
        val image = photo()
        engine.setInputImage(image, null, null)
        val result = update()

        val copy = photo()
        // Equal pixels keep the old full-size result even though a 16-high preview is asked for,
        // and neither bitmap is recycled.
        engine.setInputImage(copy, 16, null)
        assertSame(result, engine.getResultBitmap())
        assertFalse(image.isRecycled)
        assertFalse(copy.isRecycled)
    }

    @Test
    fun newPhotoWithoutPreviewSizesDropsThePreviousPreview() {
        engine.setInputImage(photo(), 16, null)
        // A 64x64 photo with a 16-high preview comes back 32 high.
        assertEquals(32, update().height)

        val next = photo(40, 30, 10)
        engine.setInputImage(next, null, null)
        assertSamePicture(next, engine.getResultBitmap())
    }

    // One setting moved from the base settings drops the cache and moves the measure up by margin
    private fun assertMoves(measure: (Bitmap) -> Double, margin: Double, base: () -> Bitmap, moved: () -> Bitmap) {
        // Base runs before moved; assertNotSame proves the engine recomputed instead of serving
        // its cache.
        val before = base()
        val after = moved()
        assertNotSame(before, after)
        assertTrue(measure(after) > measure(before) + margin)
    }

    // brightnessDegree has its own test, updateParamsChangesTheResult
    @Test
    fun eachOtherSettingMovesThePictureItsWay() {
        engine.setInputImage(photo(), null, null)
        val contrast = { update(localContrastDegree = 1f) }
        val lifted = { update(spatialAreasDark = 0.8f) }

        assertMoves(::lumaDeviation, 5.0, { update() }, contrast)
        // Dark boost on top of local contrast must raise luma deviation further.
        assertMoves(::lumaDeviation, 3.0, contrast, { update(localContrastDegree = 1f, localContrastDarkBoost = 1f) })
        // More blur iterations with the same contrast must also raise it.
        assertMoves(::lumaDeviation, 4.0, contrast, { update(localContrastDegree = 1f, blurIteration = 4) })
        assertMoves(::meanLuma, 5.0, { update() }, lifted)
        assertMoves(::meanLuma, 20.0, lifted, { update(spatialAreasDark = 0.8f, spatialMidTone = 0.8f) })
        assertMoves(::meanLuma, 5.0, lifted, { update(spatialAreasDark = 0.8f, spatialTonalWidth = 0.2f) })
        // The base has spatialPreserveTones off, so keeping tones must show more chroma than
        // dropping them.
        assertMoves(::meanChroma, 5.0, { update(spatialAreasDark = 0.8f, spatialPreserveTones = false) }, lifted)
        // Negating the measure asserts a fall: lifting bright areas must lower mean luma by over
        // 1.
        assertMoves({ -meanLuma(it) }, 1.0, { update() }, { update(spatialAreasBright = 0.8f) })
        // Colour correction must pull the channel means more than 20 levels closer together.
        assertMoves({ -channelMeanSpread(it) }, 20.0, { update() }, { update(colorCorrectDegree = 1f) })
        assertMoves(::meanChroma, 15.0, { update() }, { update(saturationDegree = 1.5f) })
        assertMoves(::meanChroma, 10.0, { update() }, { update(saturationLocalBoost = 0.5f) })
    }

    @Test
    fun previewIsEnhancedOnTheGridOfTheFullSizePhoto() {
        engine.setInputImage(photo(), 16, null)
        val preview = pixels(update(localContrastDegree = 1.5f))
        // A new engine is needed because equal pixels keep the cache, so resetting the same photo
        // would return the preview again.
        engine = AdvancedEnhancerEngine(RuntimeEnvironment.getApplication())
        engine.setInputImage(photo(), null, null)
        // The full-size result is scaled to the preview's 32x32 so pixels line up index for index;
        // mean luma must differ by under 3.
        val full = pixels(Bitmap.createScaledBitmap(update(localContrastDegree = 1.5f), 32, 32, true))
        assertTrue(preview.indices.map { abs(luma(preview[it]) - luma(full[it])) }.average() < 3)
    }
}
