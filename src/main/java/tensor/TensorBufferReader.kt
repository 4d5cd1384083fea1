package tensor

import ai.onnxruntime.OnnxTensor
import java.nio.ByteBuffer

// Reads the bytes of an ONNX tensor for callers that index them through array()
object TensorBufferReader {

    // The tensor's bytes, in a heap buffer whose array holds them from index 0
    fun readByteBuffer(tensor: OnnxTensor): ByteBuffer {
        val source = tensor.byteBuffer
        val buffer = ByteBuffer.allocate(source.remaining())
        buffer.put(source)
        buffer.rewind()
        return buffer
    }
}
