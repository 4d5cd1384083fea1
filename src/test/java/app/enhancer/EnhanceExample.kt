/*
 * Runs the engine once on an image file named by system properties, with an optional preview
 * height and settings, and writes the result as a PNG.
 */
package app.enhancer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The app's part on one photo, run only when named:
// mvn -q test -Dtest=EnhanceExample -Dinput=photo.jpg -Doutput=enhanced.png [-DpreviewHeight=512]
// [-Dparams=blurIteration,localContrastDegree,...,saturationLocalBoost] (updateParams' order)
@RunWith(RobolectricTestRunner::class)
class EnhanceExample {

    @Test
    fun enhancePhoto() {
        val engine = AdvancedEnhancerEngine(RuntimeEnvironment.getApplication())
        val picture = BitmapFactory.decodeFile(System.getProperty("input"))
        engine.setInputImage(picture, System.getProperty("previewHeight")?.toInt(), null)

        // params needs at least twelve comma-separated values, or indexing throws; toBoolean
        // yields true only for "true", ignoring case.
        System.getProperty("params")?.split(",")?.map { it.trim() }?.let {
            engine.updateParams(
                it[0].toInt(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat(), it[4].toFloat(),
                it[5].toFloat(), it[6].toFloat(), it[7].toBoolean(), it[8].toFloat(),
                it[9].toFloat(), it[10].toFloat(), it[11].toFloat()
            )
        }

        FileOutputStream(System.getProperty("output")).use {
            // Quality 100 does not matter here, since Android ignores it for PNG.
            engine.getResultBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
