# Stand-in for the ncnn export of the ball model (src/main/assets/bench/ball_yolo11s_v13_640.ncnn.param
# and .bin), which can't be had: the same network as stubs/make_ball_model.py builds in ONNX, written in
# ncnn's param format for the stand-in ncnn library stubs/ncnn_benchmark.c. Plain ncnn layers
# (Pooling, BinaryOp, UnaryOp, Reduction, Eltwise, Split, Concat, MemoryData) do the spot contrast;
# two custom layers, as ncnn apps register them, do what ncnn has no layer for: BallSize (ball diameter
# of the best contrast, the later size winning ties) and BallCells (per grid cell the strongest pixel,
# kept where it beats its 8 neighbours, as cx, cy, w, h, score rows). Each file starts with a "#" line
# saying what it is; the .bin then holds the MemoryData floats (little-endian float32).
# Build: python3 stubs/make_ball_ncnn.py src/main/assets/bench/ball_yolo11s_v13_640.ncnn
import struct
import sys

# The constants of stubs/make_ball_model.py.
SIDE = 640
INNER = (5, 9, 13)
THRESHOLD, GAIN = 0.12, 30.0
STRIDES = (8, 16, 32)

layers = [("Input", "images", [], ["images"], "0=%d 1=%d 2=3" % (SIDE, SIDE)),
          ("MemoryData", "ball_sizes", [], ["ball_sizes"], "0=%d" % len(INNER)),
          ("Split", "splitncnn_0", ["images"], ["images_%s%d" % (p, k) for k in INNER for p in ("in", "out")], "")]


def split(blob, uses):
    layers.append(("Split", "splitncnn_" + blob, [blob], ["%s_%s" % (blob, u) for u in uses], ""))


for k in INNER:
    big = 3 * k
    layers.append(("Pooling", "in%d" % k, ["images_in%d" % k], ["in%d" % k], "0=1 1=%d 3=%d 5=1 6=0" % (k, k // 2)))
    split("in%d" % k, ("ib", "diff"))
    layers += [
        ("Pooling", "out%d" % k, ["images_out%d" % k], ["out%d" % k], "0=1 1=%d 3=%d 5=1 6=0" % (big, big // 2)),
        ("BinaryOp", "ob%d" % k, ["out%d" % k], ["ob%d" % k], "0=2 1=1 2=%e" % (big * big)),
        ("BinaryOp", "ib%d" % k, ["in%d_ib" % k], ["ib%d" % k], "0=2 1=1 2=%e" % (k * k)),
        ("BinaryOp", "rs%d" % k, ["ob%d" % k, "ib%d" % k], ["rs%d" % k], "0=1"),
        ("BinaryOp", "ring%d" % k, ["rs%d" % k], ["ring%d" % k], "0=3 1=1 2=%e" % (big * big - k * k)),
        ("BinaryOp", "diff%d" % k, ["in%d_diff" % k, "ring%d" % k], ["diff%d" % k], "0=1"),
        ("UnaryOp", "sq%d" % k, ["diff%d" % k], ["sq%d" % k], "0=4"),
        ("Reduction", "c%d" % k, ["sq%d" % k], ["c%d" % k], "0=0 1=0 -23303=1,0 4=1 5=1")]
    split("c%d" % k, ("best", "size"))
layers.append(("Eltwise", "best", ["c%d_best" % k for k in INNER], ["best"], "0=2"))
split("best", ["size"] + ["s%d" % s for s in STRIDES])
layers.append(("BallSize", "size", ["ball_sizes", "best_size"] + ["c%d_size" % k for k in INNER], ["size"], ""))
split("size", ["s%d" % s for s in STRIDES])
for s in STRIDES:
    layers.append(("BallCells", "cells%d" % s, ["best_s%d" % s, "size_s%d" % s], ["cells%d" % s],
                   "0=%d 1=%e 2=%e" % (s, THRESHOLD, GAIN)))
layers.append(("Concat", "output0", ["cells%d" % s for s in STRIDES], ["output0"], "0=1"))

blobs = sum(len(tops) for _, _, _, tops, _ in layers)
with open(sys.argv[1] + ".param", "w") as f:
    f.write("# Stand-in ncnn param of the ball model, written by stubs/make_ball_ncnn.py\n7767517\n%d %d\n"
            % (len(layers), blobs))
    for kind, name, bottoms, tops, params in layers:
        f.write(" ".join(["%-12s" % kind, "%-16s" % name, str(len(bottoms)), str(len(tops))] + bottoms + tops
                         + ([params] if params else [])) + "\n")
with open(sys.argv[1] + ".bin", "wb") as f:
    f.write(b"# Stand-in ncnn weights of the ball model (ball_sizes), written by stubs/make_ball_ncnn.py\n")
    f.write(struct.pack("<%df" % len(INNER), *[k / 0.75 for k in INNER]))
