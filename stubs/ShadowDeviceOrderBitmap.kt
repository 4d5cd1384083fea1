// A fix of the test host, not of the engine: Robolectric's native Bitmap.copyPixelsToBuffer writes
// ARGB_8888 pixels as B, G, R, A (Robolectric issue 8372), where a device writes R, G, B, A. This
// shadow swaps them back to the device's order; other configs keep Robolectric's own behaviour.
package stubs

import android.graphics.Bitmap
import java.nio.Buffer
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(value = Bitmap::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowDeviceOrderBitmap : ShadowNativeBitmap() {

    @Implementation
    protected fun copyPixelsToBuffer(dst: Buffer) {
        val start = dst.position()
        reflector(BitmapReflector::class.java, realBitmap).copyPixelsToBuffer(dst)
        // Only a ByteBuffer is reordered, so an IntBuffer or ShortBuffer target still gets
        // Robolectric's B, G, R, A bytes instead of a device's order.
        if (realBitmap.config == Bitmap.Config.ARGB_8888 && dst is ByteBuffer) {
            for (i in start until dst.position() step 4) {
                val blue = dst.get(i)
                dst.put(i, dst.get(i + 2))
                dst.put(i + 2, blue)
            }
        }
    }

    @ForType(Bitmap::class)
    interface BitmapReflector {
        @Direct
        fun copyPixelsToBuffer(dst: Buffer)
    }
}
