package tensor

import ai.onnxruntime.OnnxTensor
import java.nio.ByteBuffer

// Reads the bytes of an ONNX tensor for callers that index them through array()
object TensorBufferReader {

    // ONNX Runtime already hands back a copy in a heap buffer whose array holds the bytes from index 0
    fun readByteBuffer(tensor: OnnxTensor): ByteBuffer = tensor.byteBuffer
}
