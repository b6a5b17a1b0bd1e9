# Stand-in for the app's ball model src/main/assets/ball_yolo11s_v13_640.onnx, whose trained weights
# can't be had. Same contract as the real one: input "images" [1,3,640,640] (planar RGB / 255,
# letterboxed with 114 grey), output "output0" [1,5,8400] (cx, cy, w, h, score in 640-input pixels
# over the 8, 16 and 32 pixel grids, one class, score already in [0,1]).
# It has fixed weights and no learning: a spot scores when the mean colour of a small box differs
# from the ring around it (a ball against the cloth), at three ball sizes. Each grid cell reports
# the strongest pixel it holds, only where that cell beats its 8 neighbours, so one ball gives one
# box per grid (identical boxes, which the app's NMS merges).
# Build: /usr/bin/python3 stubs/make_ball_model.py src/main/assets/ball_yolo11s_v13_640.onnx
# (Debian's python3-onnx).
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

SIDE = 640
INNER = (5, 9, 13)       # inner box sides; a ball of diameter about side / 0.75 fits best
THRESHOLD, GAIN = 0.12, 30.0   # score = sigmoid(GAIN * (contrast - THRESHOLD))

nodes, inits = [], []


def const(name, value, dtype=np.float32):
    inits.append(numpy_helper.from_array(np.array(value, dtype=dtype), name))
    return name


def node(op, inputs, name, **attrs):
    nodes.append(helper.make_node(op, inputs, [name], name=name, **attrs))
    return name


def box_mean(x, k, tag):
    # Separable k x k mean with the same output size (border windows average what they cover).
    h = node("AveragePool", [x], tag + "_h", kernel_shape=[1, k], pads=[0, k // 2, 0, k // 2])
    return node("AveragePool", [h], tag + "_v", kernel_shape=[k, 1], pads=[k // 2, 0, k // 2, 0])


contrasts, sizes = [], []
axis1 = const("axis1", [1], np.int64)
for k in INNER:
    big = 3 * k
    inner = box_mean("images", k, "in%d" % k)
    outer = box_mean("images", big, "out%d" % k)
    # Mean of the ring between the two boxes.
    ring = node("Div", [node("Sub", [node("Mul", [outer, const("kk%d" % k, float(big * big))], "ob%d" % k),
                                     node("Mul", [inner, const("ks%d" % k, float(k * k))], "ib%d" % k)], "rs%d" % k),
                        const("ra%d" % k, float(big * big - k * k))], "ring%d" % k)
    diff = node("Sub", [inner, ring], "diff%d" % k)
    contrasts.append(node("ReduceSum", [node("Mul", [diff, diff], "sq%d" % k), axis1], "c%d" % k, keepdims=1))
    sizes.append(float(k) / 0.75)

best = node("Max", contrasts, "best")
# Ball diameter of the size that gave the best contrast at each pixel.
size = const("size%d" % INNER[0], sizes[0])
for c, s in zip(contrasts[1:], sizes[1:]):
    size = node("Where", [node("Equal", [c, best], "is_" + c), const("size_" + c, s), size], "sz_" + c)
size_flat = node("Reshape", [node("Expand", [size, const("full", [1, 1, SIDE, SIDE], np.int64)], "size_map"),
                             const("flat", [1, 1, SIDE * SIDE], np.int64)], "size_flat")

levels = []
thr, gain, side, half = const("thr", THRESHOLD), const("gain", GAIN), const("side", SIDE, np.int64), const("half", 0.5)
for stride in (8, 16, 32):
    cells = SIDE // stride
    tag = "s%d" % stride
    nodes.append(helper.make_node("MaxPool", [best], [tag + "_max", tag + "_idx"], name=tag + "_pool",
                                  kernel_shape=[stride, stride], strides=[stride, stride]))
    peak = node("MaxPool", [tag + "_max"], tag + "_nb", kernel_shape=[3, 3], pads=[1, 1, 1, 1])
    keep = node("Cast", [node("Equal", [tag + "_max", peak], tag + "_eq")], tag + "_keep", to=TensorProto.FLOAT)
    logit = node("Mul", [node("Sub", [tag + "_max", thr], tag + "_d"), gain], tag + "_l")
    score = node("Mul", [node("Sigmoid", [logit], tag + "_sig"), keep], tag + "_score")
    idx = tag + "_idx"
    cx = node("Add", [node("Cast", [node("Mod", [idx, side], tag + "_mx")], tag + "_fx", to=TensorProto.FLOAT), half], tag + "_cx")
    cy = node("Add", [node("Cast", [node("Div", [idx, side], tag + "_my")], tag + "_fy", to=TensorProto.FLOAT), half], tag + "_cy")
    idx_flat = node("Reshape", [idx, const("cells%d" % stride, [1, 1, cells * cells], np.int64)], tag + "_if")
    wh = node("Reshape", [node("GatherElements", [size_flat, idx_flat], tag + "_g", axis=2),
                          const("grid%d" % stride, [1, 1, cells, cells], np.int64)], tag + "_wh")
    five = node("Concat", [cx, cy, wh, wh, score], tag + "_5", axis=1)
    levels.append(node("Reshape", [five, const("out%d" % stride, [1, 5, cells * cells], np.int64)], tag + "_out"))
node("Concat", levels, "output0", axis=2)

graph = helper.make_graph(
    nodes, "ball_spot_standin",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, SIDE, SIDE])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, 8400])],
    inits)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="stubs/make_ball_model.py")
model.ir_version = 8
onnx.checker.check_model(model)
onnx.save(model, sys.argv[1])
