/*
 * Turns a bitmap into an enhanced bitmap through two ONNX models and keeps the last result for
 * reuse. setInputImage stores the source, may derive a scaled preview, and clears the cache flags.
 * updateParams stores the tuning values and clears the same flags when any value changes.
 * getResultBitmap returns a valid cached bitmap or else runs enhance on the preview when one
 * exists, otherwise on the full input. enhance passes the pixels through a preprocessor model,
 * feeds the resulting three-channel bytes and the tuning values to the main session, and packs its
 * output into an ARGB bitmap; setInputImage must come before getResultBitmap.
 */
package app.enhancer

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.fzones.removeit.R
import tensor.TensorBufferReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

// Engine that loads the ONNX models and caches enhancement results
class AdvancedEnhancerEngine(private var mContext: Context) {

    val tag = "AdvancedEnhancerEngine"

    // Environment used by all ONNX models
    private val environment = OrtEnvironment.getEnvironment()

    // Pipeline model
    private var session: OrtSession? = null

    // Options of the main session, used again by every reload
    private val options = OrtSession.SessionOptions()

    // Properties of Advanced Enhancer models
    private var blurIteration = 1
    /**
     * These values start at the defaults given here, change through updateParams, and are passed
     * by getResultBitmap to enhance in the order enhance declares its parameters.
     */
    private var localContrastDegree = 1.5f
    private var localContrastDarkBoost = 0.2f
    /**
     * Public, unlike its private neighbours: assigning it directly changes what the next run uses
     * but leaves cachedResultValid and fullResultValid as they are, so a cached bitmap can still
     * be returned; the same holds for colorCorrectDegree.
     */
    var brightnessDegree = 0.0f

    var colorCorrectDegree = 0.0f
    private var spatialMidTone = 0.5f
    private var spatialTonalWidth = 0.5f
    private var spatialAreasDark = 0.7f
    private var spatialAreasBright = 0.2f
    private var spatialPreserveTones = true
    private var saturationDegree = 1.0f
    private var saturationLocalBoost = 0.2f

    // Cached results
    private var inputImage: Bitmap? = null
    /**
     * Scaled copy of inputImage, or null when setInputImage got no preview size; while it is set,
     * getResultBitmap enhances it instead of the full input.
     */
    private var previewImage: Bitmap? = null
    /**
     * Output of the last full-size run; it can stay set while the preview path is in use, but it
     * is only handed out when fullResultValid is true.
     */
    private var fullResult: Bitmap? = null
    private var cachedResult: Bitmap? = null
    /**
     * Both flags are cleared together by setInputImage and updateParams and are set only after a
     * run that returned a new bitmap rather than its own input.
     */
    private var cachedResultValid = false
    private var fullResultValid = false

    init {
        options.setInterOpNumThreads(8)
        try {
            options.addNnapi()
        } catch (e: OrtException) {
            // A runtime built without NNAPI, such as the desktop JVM one, goes on without it
            Log.w(tag, "NNAPI is not available: ${e.message}")
        }
        // Built once with the shared options; reloadSession replaces it at the end of every
        // successful enhance.
        session = environment.createSession(
            readRawResource(R.raw.simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias),
            options
        )
    }

    // Method to process input image to output image
    fun enhance(
        image: Bitmap,
        blurIteration: Int,
        localContrastDegree: Float,
        localContrastDarkBoost: Float,
        spatialMidTone: Float,
        spatialTonalWidth: Float,
        spatialAreasDark: Float,
        spatialAreasBright: Float,
        spatialPreserveTones: Boolean,
        brightnessDegree: Float,
        colorCorrectDegree: Float,
        saturationDegree: Float,
        saturationLocalBoost: Float,
        trueHeight: Int,
        trueWidth: Int,
    ): Bitmap {
        // Held outside the try, so that a failed run still closes what it opened
        var inputMap = mapOf<String, OnnxTensor>()
        var result: OrtSession.Result? = null
        try {
            val startingTime = System.currentTimeMillis()

            // Preprocess image using model
            val inputTensor = OnnxTensor.createTensor(
                environment, preprocessImage(image),
                longArrayOf(image.height.toLong(), image.width.toLong(), 3),
                OnnxJavaType.UINT8
            )

            // The time logged includes loading the preprocessor model, because preprocessImage
            // builds that session afresh on each call.
            Log.i(tag, "Prepare Image: ${System.currentTimeMillis() - startingTime}ms")

            // Create input tensors
            val blurIterationTensor = OnnxTensor.createTensor(environment, blurIteration)
            val localContrastDegreeTensor =
                OnnxTensor.createTensor(environment, localContrastDegree)
            val localContrastDarkBoostTensor =
                OnnxTensor.createTensor(environment, localContrastDarkBoost)
            val spatialMidToneTensor = OnnxTensor.createTensor(environment, spatialMidTone)
            val spatialTonalWidthTensor = OnnxTensor.createTensor(environment, spatialTonalWidth)
            val spatialAreasDarkTensor = OnnxTensor.createTensor(environment, spatialAreasDark)
            val spatialAreasBrightTensor = OnnxTensor.createTensor(environment, spatialAreasBright)
            val spatialPreserveTonesTensor =
                OnnxTensor.createTensor(environment, spatialPreserveTones)
            val brightnessDegreeTensor = OnnxTensor.createTensor(environment, brightnessDegree)
            val colorCorrectDegreeTensor = OnnxTensor.createTensor(environment, colorCorrectDegree)
            val saturationDegreeTensor = OnnxTensor.createTensor(environment, saturationDegree)
            val saturationLocalBoostTensor =
                OnnxTensor.createTensor(environment, saturationLocalBoost)
            val trueHeightTensor = OnnxTensor.createTensor(environment, trueHeight)
            val trueWidthTensor = OnnxTensor.createTensor(environment, trueWidth)

            // Map all inputs to relative names
            inputMap = mapOf(
                "image" to inputTensor,
                "blur_iteration" to blurIterationTensor,
                "local_contrast_degree" to localContrastDegreeTensor,
                "local_contrast_dark_boost" to localContrastDarkBoostTensor,
                "spatial_mid_tone" to spatialMidToneTensor,
                "spatial_tonal_width" to spatialTonalWidthTensor,
                "spatial_areas_dark" to spatialAreasDarkTensor,
                "spatial_areas_bright" to spatialAreasBrightTensor,
                "spatial_preserve_tones" to spatialPreserveTonesTensor,
                "brightness_degree" to brightnessDegreeTensor,
                "color_correct_degree" to colorCorrectDegreeTensor,
                "saturation_degree" to saturationDegreeTensor,
                "saturation_local_boost" to saturationLocalBoostTensor,
                "true_height" to trueHeightTensor,
                "true_width" to trueWidthTensor
            )

            // Execute model
            val inferenceStartingTime = System.currentTimeMillis()
            // Inputs are bound by name, so every key in inputMap must equal an input name of the
            // model.
            result = session!!.run(inputMap)
            Log.i(tag, "Inference time: ${System.currentTimeMillis() - inferenceStartingTime}ms")

            // Process outputs
            val outputTensor = result[0] as OnnxTensor
            // Output 0 is read as interleaved bytes, three per pixel, in the order
            // writeOutputToBitmap unpacks them.
            val buffer = TensorBufferReader.readByteBuffer(outputTensor)

            // Create a bitmap and transfer buffer to bitmap
            val outputImage = Bitmap.createBitmap(
                image.width,
                image.height,
                Bitmap.Config.ARGB_8888
            )
            // The bitmap takes the size of the image passed in, so the model output must hold
            // width × height × 3 bytes for that same size.
            writeOutputToBitmap(buffer, outputImage)

            // Release all resources
            result.close()
            // The pixels are already written into outputImage by setPixels, so closing the result
            // and the input tensors here does not affect the returned bitmap.
            inputTensor.close()
            blurIterationTensor.close()
            localContrastDegreeTensor.close()
            localContrastDarkBoostTensor.close()
            spatialMidToneTensor.close()
            spatialTonalWidthTensor.close()
            spatialAreasDarkTensor.close()
            spatialAreasBrightTensor.close()
            spatialPreserveTonesTensor.close()
            brightnessDegreeTensor.close()
            colorCorrectDegreeTensor.close()
            saturationDegreeTensor.close()
            saturationLocalBoostTensor.close()
            trueHeightTensor.close()
            trueWidthTensor.close()

            // Every successful run closes and rebuilds the main session from the raw model, so
            // each call to enhance ends with a full model load. A failed reload keeps this output,
            // and the next run then fails on the closed session.
            try {
                reloadSession()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return outputImage
        } catch (e: Exception) {
            // On any failure the caller receives the very same image object; getResultBitmap
            // recognises this by identity and leaves its cache invalid.
            e.printStackTrace()
            result?.close()
            // result is still null and inputMap still the empty map when the failure came before
            // the run, and the closes then do nothing.
            inputMap.values.forEach { it.close() }
            return image
        }
    }

    // Transfer buffer of output to bitmap output
    private fun writeOutputToBitmap(buffer: ByteBuffer, outputImage: Bitmap): Bitmap {

        val startingTime = System.currentTimeMillis()

        // The bytes are taken from the buffer's backing array starting at index 0.
        val colors = buffer.array()
        val pixels = IntArray(outputImage.width * outputImage.height)

        // Pixel i takes bytes 3i, 3i + 1 and 3i + 2, in row-major order, which matches setPixels
        // below with a stride equal to the width.
        for (i in 0..<outputImage.width * outputImage.height) {
            // Kotlin bytes are signed, so adding 256 to a negative value restores the range 0 to
            // 255: byte -56 becomes 200.
            val red = if (colors[i * 3] < 0) colors[i * 3] + 256 else colors[i * 3].toInt()
            val green =
                if (colors[i * 3 + 1] < 0) colors[i * 3 + 1] + 256 else colors[i * 3 + 1].toInt()
            val blue =
                if (colors[i * 3 + 2] < 0) colors[i * 3 + 2] + 256 else colors[i * 3 + 2].toInt()

            // Alpha is fixed at 255; bytes 200, 16 and 0 give the pixel 0xFFC81000.
            pixels[i] = 255 shl 24 or (red shl 16) or (green shl 8) or blue
        }
        outputImage.setPixels(pixels, 0, outputImage.width, 0, 0, outputImage.width, outputImage.height)
        Log.i(tag, "getOutputImage: Processing time: ${System.currentTimeMillis() - startingTime} ms")
        return outputImage
    }

    /**
     * Hashes every pixel's ARGB int in row order; equal pixel content always gives an equal hash
     * whatever the bitmap objects, and setInputImage treats an equal hash as the same input.
     */
    private fun pixelHash(image: Bitmap): Int {
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        return pixels.contentHashCode()
    }

    // Preprocess image using model
    private fun preprocessImage(inputImage: Bitmap): ByteBuffer {
        val startingTime = System.currentTimeMillis()
        // 1. Load preprocessor and create runtime from model
        val preprocessSession: OrtSession
        try {
            // The preprocessor is loaded from the raw resource on every call, with default session
            // options rather than the shared ones, and is closed once it has run.
            preprocessSession = environment.createSession(readRawResource(R.raw.preprocessor))
        } catch (e: OrtException) {
            // Both checked failures are wrapped as unchecked exceptions; enhance catches them and
            // returns its input image.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

        // 2. Load buffer with input image
        val imageBuffer =
            ByteBuffer.allocate(inputImage.byteCount)
        // The buffer is sized by byteCount, and the tensor shape below counts four bytes per
        // pixel, so the bitmap is expected in a four-byte-per-pixel config such as ARGB_8888.
        inputImage.copyPixelsToBuffer(imageBuffer)
        // The copy advanced the position, so rewinding lets the tensor read from the first pixel.
        imageBuffer.rewind()

        // 3. Create input tensor to use
        val result = try {
            // Shape is batch 1, height, width and 4 channels, bound to the model input named
            // input.
            OnnxTensor.createTensor(
                environment,
                imageBuffer,
                longArrayOf(1, inputImage.height.toLong(), inputImage.width.toLong(), 4),
                OnnxJavaType.UINT8
            ).use { imageTensor ->
                // 4. Run model
                preprocessSession.run(
                    mapOf("input" to imageTensor)
                )
            }
        } finally {
            // The tensor and the session are closed whether the run succeeds or throws
            preprocessSession.close()
        }
        Log.i(tag, "PreprocessImage using model time: ${System.currentTimeMillis() - startingTime}ms")

        // 5. Return value of model to next step
        val outputFromModel = (result[0] as OnnxTensor).byteBuffer
        result.close()
        return outputFromModel
    }

    // Create new model instances for reload
    private fun reloadSession() {
        try {
            // The old session is closed before the load, so it is already gone if the new load
            // throws.
            session?.close()
            val modelBytes =
                readRawResource(R.raw.simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias)
            session = environment.createSession(modelBytes, options)
        } catch (e: Exception) {
            // There is only one retry. If the second load also throws, the exception leaves
            // reloadSession, and enhance prints it and still returns its output.
            e.printStackTrace()
            val modelBytes =
                readRawResource(R.raw.simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias)
            session = environment.createSession(modelBytes, options)
        }
    }

    // Read resources to buffer to load to models
    private fun readRawResource(rawId: Int): ByteArray {
        val inputStream: InputStream = mContext.resources.openRawResource(rawId)
        // available() sets the array size and readFully then fills all of it, throwing
        // EOFException if the stream ends first; use closes the stream in both outcomes.
        val byteArray = ByteArray(inputStream.available())
        DataInputStream(inputStream).use { it.readFully(byteArray) }
        return byteArray
    }

    /**
     * Returns the cached bitmap when valid, otherwise enhances the preview if one exists,
     * otherwise the full input; both runs dereference inputImage, so calling this before
     * setInputImage throws a NullPointerException.
     */
    fun getResultBitmap(): Bitmap {
        if (cachedResult != null && cachedResultValid) {
            return cachedResult!!
        }

        // The preview run passes the full input's height and width as the true sizes, while the
        // full run below passes 0 and 0.
        if (previewImage != null) {
            // Handle preview image
            cachedResult = enhance(
                previewImage!!,
                blurIteration,
                localContrastDegree,
                localContrastDarkBoost,
                spatialMidTone,
                spatialTonalWidth,
                spatialAreasDark,
                spatialAreasBright,
                spatialPreserveTones,
                brightnessDegree,
                colorCorrectDegree,
                saturationDegree,
                saturationLocalBoost,
                inputImage!!.height,
                inputImage!!.width,
            )

            // A failed run hands back the preview itself, which is not kept, so the next call runs
            // again. A new bitmap is reused until a parameter or the input changes.
            cachedResultValid = cachedResult !== previewImage
            return cachedResult!!
        }

        // Handle processing of full result
        if (fullResult != null && fullResultValid) {
            cachedResult = fullResult
            cachedResultValid = true
            return fullResult!!
        }

        fullResult = enhance(
            inputImage!!,
            blurIteration,
            localContrastDegree,
            localContrastDarkBoost,
            spatialMidTone,
            spatialTonalWidth,
            spatialAreasDark,
            spatialAreasBright,
            spatialPreserveTones,
            brightnessDegree,
            colorCorrectDegree,
            saturationDegree,
            saturationLocalBoost,
            0,
            0
        )
        cachedResult = fullResult
        // A failed run hands back the input itself, which is not kept either
        cachedResultValid = fullResult !== inputImage
        // fullResultValid mirrors the cache flag, so a later call finds the same bitmap through
        // either check.
        fullResultValid = cachedResultValid
        return cachedResult!!
    }

    fun setInputImage(image: Bitmap, previewHeight: Int?, previewWidth: Int?) {

        if (inputImage != null) {
            // When the new bitmap hashes the same as the stored one, the call returns at once: the
            // passed bitmap is not kept, the preview sizes are ignored and both cache flags keep
            // their values.
            if (pixelHash(inputImage!!) == pixelHash(image)) {
                return
            }
        }

        // The previous input is recycled, so callers must not draw or read it afterwards;
        // fullResult and cachedResult are not recycled here.
        inputImage?.recycle()
        inputImage = image

        // The old preview came from the previous input. When both sizes are null there is no
        // preview, and the result is the full-size one.
        previewImage?.recycle()
        previewImage = null
        if (previewHeight != null || previewWidth != null) {
            var newHeight = 0
            var newWidth = 0

            // Calculate preview metrics; a missing side keeps the aspect ratio
            if (previewHeight != null) {
                newHeight = previewHeight
                // With only previewHeight given, the width follows the input's aspect ratio and is
                // truncated to an integer.
                newWidth = previewWidth
                    ?: (newHeight * (inputImage!!.width.toDouble() / inputImage!!.height)).toInt()
            } else if (previewWidth != null) {
                newWidth = previewWidth
                // With only previewWidth given, the height is derived the same way: 600 for a
                // 400-wide, 300-high input gives 450.
                newHeight = (newWidth * (inputImage!!.height.toDouble() / inputImage!!.width)).toInt()
            }

            // The preview is scaled to twice the computed size: a 400 by 300 input with
            // previewHeight 100 gives newWidth 133 (100 × 400 / 300, truncated) and a 266 by 200
            // preview.
            previewImage = Bitmap.createScaledBitmap(inputImage!!, newWidth * 2, newHeight * 2, true)
        }

        // Cleared here because any stored result belongs to the previous input.
        cachedResultValid = false
        fullResultValid = false
    }


    // Invalidate cache for new result
    fun updateParams(
        blurIteration: Int,
        localContrastDegree: Float,
        localContrastDarkBoost: Float,
        spatialMidTone: Float,
        spatialTonalWidth: Float,
        spatialAreasDark: Float,
        spatialAreasBright: Float,
        spatialPreserveTones: Boolean,
        brightnessDegree: Float,
        colorCorrectDegree: Float,
        saturationDegree: Float,
        saturationLocalBoost: Float,
    ) {

        // Each of the twelve values is compared with its stored copy, and only a change clears
        // both flags, so a call with unchanged values keeps the cached result. Float comparison is
        // exact, and NaN never equals itself, so a NaN argument clears the flags on every call.
        if (blurIteration != this.blurIteration) {
            this.blurIteration = blurIteration
            cachedResultValid = false
            fullResultValid = false
        }

        if (localContrastDegree != this.localContrastDegree) {
            this.localContrastDegree = localContrastDegree
            cachedResultValid = false
            fullResultValid = false
        }


        if (localContrastDarkBoost != this.localContrastDarkBoost) {
            this.localContrastDarkBoost = localContrastDarkBoost
            cachedResultValid = false
            fullResultValid = false
        }

        if (spatialMidTone != this.spatialMidTone) {
            this.spatialMidTone = spatialMidTone
            cachedResultValid = false
            fullResultValid = false
        }

        if (spatialTonalWidth != this.spatialTonalWidth) {
            this.spatialTonalWidth = spatialTonalWidth
            cachedResultValid = false
            fullResultValid = false
        }

        if (spatialAreasDark != this.spatialAreasDark) {
            this.spatialAreasDark = spatialAreasDark
            cachedResultValid = false
            fullResultValid = false
        }

        if (spatialAreasBright != this.spatialAreasBright) {
            this.spatialAreasBright = spatialAreasBright
            cachedResultValid = false
            fullResultValid = false
        }

        if (spatialPreserveTones != this.spatialPreserveTones) {
            this.spatialPreserveTones = spatialPreserveTones
            cachedResultValid = false
            fullResultValid = false
        }

        if (brightnessDegree != this.brightnessDegree) {
            this.brightnessDegree = brightnessDegree
            cachedResultValid = false
            fullResultValid = false
        }

        if (colorCorrectDegree != this.colorCorrectDegree) {
            this.colorCorrectDegree = colorCorrectDegree
            cachedResultValid = false
            fullResultValid = false
        }

        if (saturationDegree != this.saturationDegree) {
            this.saturationDegree = saturationDegree
            cachedResultValid = false
            fullResultValid = false
        }

        if (saturationLocalBoost != this.saturationLocalBoost) {
            this.saturationLocalBoost = saturationLocalBoost
            cachedResultValid = false
            fullResultValid = false
        }
    }
}
