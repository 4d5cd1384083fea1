#!/usr/bin/python3
"""Writes the engine's two ONNX models into src/main/res/raw (Debian's python3-onnx).

preprocessor.onnx: uint8 [1, H, W, 4] R, G, B, A bytes -> uint8 [H, W, 3] R, G, B.
simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias.onnx: the image and the
twelve settings of AdvancedEnhancerEngine.enhance -> the enhanced uint8 [H, W, 3] image.
"""
import os

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

RAW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw")
OPSET = [helper.make_opsetid("", 18)]
nodes = []
constants = []


def const(name, value, dtype=np.float32):
    constants.append(numpy_helper.from_array(np.array(value, dtype=dtype), name))
    return name


def op(kind, inputs, output, **attributes):
    nodes.append(helper.make_node(kind, inputs, [output], **attributes))
    return output


def model(name, inputs, outputs):
    graph = helper.make_graph(nodes, name, inputs, outputs, constants)
    save(helper.make_model(graph, opset_imports=OPSET), os.path.join(RAW, name + ".onnx"))
    nodes.clear()
    constants.clear()


def scalar(name, elem_type):
    return helper.make_tensor_value_info(name, elem_type, [])


# Preprocessor: drop the alpha channel and the batch axis
op("Slice", ["input", const("start", [0], np.int64), const("end", [3], np.int64),
             const("channel_axis", [3], np.int64)], "rgb")
op("Squeeze", ["rgb", const("batch_axis", [0], np.int64)], "output")
model("preprocessor",
      [helper.make_tensor_value_info("input", TensorProto.UINT8, [1, "H", "W", 4])],
      [helper.make_tensor_value_info("output", TensorProto.UINT8, ["H", "W", 3])])

# Enhancer
zero, one = const("zero", 0.0), const("one", 1.0)
eps = const("eps", 1e-6)
weights = const("luma_weights", [[0.299], [0.587], [0.114]])
op("Div", [op("Cast", ["image"], "image_float", to=TensorProto.FLOAT), const("full", 255.0)], "x")
op("MatMul", ["x", weights], "Y")  # [H, W, 1]

# Base: Y on a grid of ceil(T / 16) cells (T the true size, else the image's), blurred, resized back
op("Slice", [op("Shape", ["image"], "image_shape"), const("hw_start", [0], np.int64),
             const("hw_end", [2], np.int64)], "own_hw")
true_sides = [op("Cast", [op("Unsqueeze", [s, const(s + "_axis", [0], np.int64)], s + "_1d")],
                 s + "_64", to=TensorProto.INT64) for s in ("true_height", "true_width")]
op("Concat", true_sides, "true_hw", axis=0)
op("Where", [op("Equal", ["true_hw", const("zero_64", 0, np.int64)], "no_true_hw"), "own_hw", "true_hw"], "hw")
op("Div", [op("Add", ["hw", const("cell_less_one", 15, np.int64)], "hw_up"), const("cell", 16, np.int64)], "cells")
op("Max", ["cells", const("one_64", 1, np.int64)], "grid")
batch_channel = const("batch_channel", [1, 1], np.int64)
op("Concat", [batch_channel, "grid"], "grid_sizes", axis=0)
op("Concat", [batch_channel, "own_hw"], "image_sizes", axis=0)
op("Reshape", ["Y", "image_sizes"], "Y_nchw")
op("Resize", ["Y_nchw", "", "", "grid_sizes"], "base_small", mode="linear", antialias=1)

blur_body = helper.make_graph(
    [helper.make_node("Identity", ["cond_in"], ["cond_out"]),
     helper.make_node("AveragePool", ["blur_in"], ["blur_out"], kernel_shape=[3, 3],
                      pads=[1, 1, 1, 1], count_include_pad=0)],
    "blur_3x3",
    [scalar("step", TensorProto.INT64), scalar("cond_in", TensorProto.BOOL),
     helper.make_tensor_value_info("blur_in", TensorProto.FLOAT, None)],
    [scalar("cond_out", TensorProto.BOOL), helper.make_tensor_value_info("blur_out", TensorProto.FLOAT, None)])
op("Cast", [op("Max", ["blur_iteration", const("zero_32", 0, np.int32)], "blur_count")],
   "blur_trips", to=TensorProto.INT64)
op("Loop", ["blur_trips", "", "base_small"], "base_blurred", body=blur_body)
op("Resize", ["base_blurred", "", "", "image_sizes"], "base_nchw", mode="linear",
   coordinate_transformation_mode="align_corners")
op("Reshape", ["base_nchw", op("Shape", ["Y"], "Y_shape")], "B")

# Local contrast: Y1 = Y + degree (Y - B) (1 + dark_boost (1 - B))
op("Mul", ["local_contrast_dark_boost", op("Sub", [one, "B"], "one_less_B")], "boost")
op("Mul", [op("Sub", ["Y", "B"], "detail"), op("Add", [one, "boost"], "boost_gain")], "boosted_detail")
op("Add", ["Y", op("Mul", ["local_contrast_degree", "boosted_detail"], "contrast")], "Y1")

# Spatial tones: lift the dark areas, lower the bright ones
op("Clip", [op("Div", [op("Sub", ["spatial_mid_tone", "B"], "below_mid"), "spatial_tonal_width"], "dark_ramp"),
            zero, one], "dark_weight")
op("Clip", [op("Div", [op("Sub", ["B", "spatial_mid_tone"], "above_mid"), "spatial_tonal_width"], "bright_ramp"),
            zero, one], "bright_weight")
op("Mul", [op("Mul", ["spatial_areas_dark", "dark_weight"], "dark_amount"), op("Sub", [one, "Y1"], "one_less_Y1")],
   "lift")
op("Mul", [op("Mul", ["spatial_areas_bright", "bright_weight"], "bright_amount"), "Y1"], "lower")
op("Sub", [op("Add", ["Y1", "lift"], "Y2_lifted"), "lower"], "Y2")

# Back to colour: keep hue and saturation, or shift all channels alike
op("Mul", ["x", op("Div", ["Y2", op("Max", ["Y", eps], "Y_safe")], "tone_gain")], "rgb_kept")
op("Add", ["x", op("Sub", ["Y2", "Y"], "tone_shift")], "rgb_shifted")
op("Where", ["spatial_preserve_tones", "rgb_kept", "rgb_shifted"], "rgb_toned")

# Grey-world white balance, mixed in by the degree
op("ReduceMean", ["rgb_toned", const("image_axes", [0, 1], np.int64)], "channel_means")
op("ReduceMean", ["channel_means"], "grey", keepdims=0)
op("Sub", [op("Div", ["grey", op("Max", ["channel_means", eps], "means_safe")], "grey_gain"), one], "gain_change")
op("Add", [one, op("Mul", ["color_correct_degree", "gain_change"], "gain_mixed")], "balance")
op("Add", [op("Mul", ["rgb_toned", "balance"], "rgb_balanced"), "brightness_degree"], "rgb_bright")

# Saturation around the new luminance, boosted where the pixel has little colour
channel_axis = const("rgb_axis", [2], np.int64)
op("Sub", [op("ReduceMax", ["rgb_bright", channel_axis], "channel_max"),
           op("ReduceMin", ["rgb_bright", channel_axis], "channel_min")], "chroma")
op("Mul", ["saturation_local_boost", op("Sub", [one, "chroma"], "dullness")], "local_boost")
op("Add", ["saturation_degree", "local_boost"], "saturation")
op("MatMul", ["rgb_bright", weights], "L")
op("Add", ["L", op("Mul", [op("Sub", ["rgb_bright", "L"], "colour"), "saturation"], "colour_scaled")], "rgb_out")

op("Cast", [op("Round", [op("Mul", [op("Clip", ["rgb_out", zero, one], "rgb_clipped"), const("out_full", 255.0)],
                                   "rgb_255")], "rgb_rounded")], "output", to=TensorProto.UINT8)

FLOAT_SETTINGS = ["local_contrast_degree", "local_contrast_dark_boost", "spatial_mid_tone", "spatial_tonal_width",
                  "spatial_areas_dark", "spatial_areas_bright", "brightness_degree", "color_correct_degree",
                  "saturation_degree", "saturation_local_boost"]
model("simplified_advanced_enhancer_fast_w_true_hw_aligncorner_antialias",
      [helper.make_tensor_value_info("image", TensorProto.UINT8, ["H", "W", 3]),
       scalar("blur_iteration", TensorProto.INT32), scalar("true_height", TensorProto.INT32),
       scalar("true_width", TensorProto.INT32), scalar("spatial_preserve_tones", TensorProto.BOOL)]
      + [scalar(name, TensorProto.FLOAT) for name in FLOAT_SETTINGS],
      [helper.make_tensor_value_info("output", TensorProto.UINT8, ["H", "W", 3])])
