/*
 * Turns raw segmentation-model output into a DetectionResult. postprocess keeps anchors whose best
 * class score beats conf_thres, converts their center-size boxes to corners in input pixels, runs
 * class-aware non-max suppression and passes the survivors to fillResult. fillResult multiplies
 * each survivor's mask coefficients with the prototype masks through a sigmoid, crops each mask to
 * its box on the mask grid, and maps boxes back from the letterboxed input to the original image.
 * Both methods share the static result field: postprocess replaces it on every call and fillResult
 * writes into it, so fillResult relies on postprocess having created it first.
 */
package com.zendebex.mdr.data.tflite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class DetectionPostprocessor {

	private static DetectionResult result;
	/**
	 * maxDetections caps how many boxes survive suppression. classOffset times the class index is
	 * added to every coordinate, so boxes of different classes land in separate regions and never
	 * overlap while coordinates stay below it.
	 */
	public static int maxDetections = 300, classOffset = 7680;

	/**
	 * When min exceeds max the result is max, because the upper check runs last.
	 */
	public static float clamp(float x, float min, float max) {
		float result = x;
		if (result < min) {
			result = min;
		}
		if (result > max) {
			result = max;
		}
		return result;
	}

	/**
	 * Expects x laid out as [4 + nc + nm][anchors]. Rows 0 to 3 are center x, center y, width and
	 * height relative to input_size, the next nc rows are class scores and the rest are mask
	 * coefficients, which is how nm is derived. With no anchor above conf_thres the returned
	 * result stays cleared, with ready false.
	 */
	public static DetectionResult postprocess(float[][] x, float[][][] masks, int input_size, int[] original_shape, int nc, float conf_thres, float iou_thres) {
		result = new DetectionResult();
		result.clear();
		int nm = x.length - nc - 4;
		int obj_index = 4;

		int found = 0;
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < x[0].length; i++) {
			float max = 0;
			for(int cj = 0; cj < nc; cj++) {
				float e = x[obj_index + cj][i];
				if (e > max) max = e;
			}
			// An anchor is kept only when its best class score is strictly above conf_thres.
			if (max > conf_thres) {
				found++;
				l.add(i);
			}
		}
		if (found > 0) {
			float[][] boxes = new float[found][4];
			float[] scores = new float[found];
			// Each row holds x1, y1, x2, y2, score and class index, then the nm mask coefficients.
			float[][] newX = new float[found][nm + 6];
			int j = 0;
			for(Integer i_ : l) {
				int i = i_;
				float[] o_scores = new float[nc];
				for(int j_ = 0; j_ < nc; j_++) o_scores[j_] = x[obj_index + j_][i];
				float max = max(o_scores);
				float arg_max = ArgMax.indexOfMax(o_scores);
				// These are half width and half height in pixels. For example, input_size 640 with
				// center x 0.5 and width 0.25 gives a half width of 80, so x1 = 240 and x2 = 400.
				float box0 = x[2][i] * input_size / 2;
				float box1 = x[3][i] * input_size / 2;
				newX[j][0] = x[0][i] * input_size - box0;
				newX[j][1] = x[1][i] * input_size - box1;
				newX[j][2] = x[0][i] * input_size + box0;
				newX[j][3] = x[1][i] * input_size + box1;
				newX[j][4] = max;
				newX[j][5] = arg_max;
				for(int k = 0; k < nm; k++)
					newX[j][k + 6] = x[k + nc + 4][i];
				// Offset boxes per class so that NMS only suppresses within a class
				boxes[j][0] = newX[j][0] + arg_max * classOffset;
				boxes[j][1] = newX[j][1] + arg_max * classOffset;
				boxes[j][2] = newX[j][2] + arg_max * classOffset;
				boxes[j][3] = newX[j][3] + arg_max * classOffset;
				scores[j] = max;

				j++;
			}

			int[] indices = nonMaxSuppression(boxes, scores, iou_thres);
			// Suppression returns indices best first, so trimming keeps the highest-scoring
			// maxDetections.
			if (indices.length > maxDetections) indices = copyRange(indices, 0, maxDetections);

			float[][] selectedX = new float[indices.length][newX[0].length];
			for(int i = 0; i < indices.length; i++) {
				selectedX[i] = newX[indices[i]];
			}

			fillResult(selectedX, masks, input_size, original_shape);
		}

		return result;
	}

	/**
	 * x rows follow the newX layout and proto is [mask height][mask width][nm]. x must be
	 * non-empty because x[0] sets the coefficient count.
	 */
	public static void fillResult(float[][] x, float[][][] proto, int input_size, int[] shape) {
		int d_size = x.length;
		int msize = x[0].length - 6;
		float[][] boxes = new float[d_size][4];
		float[] scores = new float[d_size];
		int[] class_ids = new int[d_size];
		float[][] masks = new float[d_size][msize];
		for(int i = 0; i < d_size; i++) {
			System.arraycopy(x[i], 0, boxes[i], 0, 4);
			scores[i] = x[i][4];
			class_ids[i] = (int)x[i][5];
			System.arraycopy(x[i], 6, masks[i], 0, msize);
		}
		// Gives one sigmoid mask per detection, shaped [d_size][mask height][mask width].
		float[][][] masks_ = matMulSigmoid(masks, proto, true);

		int a0 = masks_.length, a1 = masks_[0].length, a2 = masks_[0][0].length;
		float[] no_pad_x1 = new float[d_size];
		float[] no_pad_y1 = new float[d_size];
		float[] no_pad_x2 = new float[d_size];
		float[] no_pad_y2 = new float[d_size];
		// shape is [height, width] of the original image, and gain and padding undo the letterbox
		// resize. With input 640 and shape [480, 640], gain = min(1.33, 1) = 1, horizontal pad =
		// -0.1 and vertical pad = 79.9, so a y of 100 maps to 20.1.
		float gain = Math.min((float)input_size / shape[0], (float)input_size / shape[1]);
		float pad0 = (input_size - shape[1] * gain) / 2 - 0.1f;
		float pad1 = (input_size - shape[0] * gain) / 2 - 0.1f;

		for(int i = 0; i < d_size; i++) {
			// The mask-grid box must be taken before boxes[i] is overwritten below. For example, a
			// 160-wide grid with input 640 turns x 240 into 60.
			no_pad_x1[i] = boxes[i][0] * a2 / input_size;
			no_pad_y1[i] = boxes[i][1] * a1 / input_size;
			no_pad_x2[i] = boxes[i][2] * a2 / input_size;
			no_pad_y2[i] = boxes[i][3] * a1 / input_size;
			boxes[i][0] = clamp((boxes[i][0] - pad0) / gain, 0, shape[1]);
			boxes[i][1] = clamp((boxes[i][1] - pad1) / gain, 0, shape[0]);
			boxes[i][2] = clamp((boxes[i][2] - pad0) / gain, 0, shape[1]);
			boxes[i][3] = clamp((boxes[i][3] - pad1) / gain, 0, shape[0]);
		}
		// range supplies the column and row indices of the mask grid for the crop.
		float[][][] contoured_masks = applyRangeMask(masks_, no_pad_x1, no_pad_y1, no_pad_x2, no_pad_y2, range(masks_[0][0].length), range(masks_[0].length));

		result.setBoxes(boxes);
		result.setScores(scores);
		result.setClassIds(class_ids);
		result.setMasks(contoured_masks);
		// ready is true whenever at least one detection reached this point.
		result.setReady(contoured_masks.length > 0);
	}

	/**
	 * Returns a new array with each element raised to at least min.
	 */
	public static float[] clampMin(float min, float[] arr) {
		float[] out = new float[arr.length];
		for(int i = 0; i < arr.length; i++) {
			out[i] = Math.max(arr[i], min);
		}
		return out;
	}

	/**
	 * Returns a new array with each element lowered to at most max.
	 */
	public static float[] clampMax(float max, float[] arr) {
		float[] out = new float[arr.length];
		for(int i = 0; i < arr.length; i++) {
			out[i] = Math.min(arr[i], max);
		}
		return out;
	}

	public static float[] range(int n) {
		float[] a = new float[n];
		for(int i = 0; i < n; i++) a[i] = i;
		return a;
	}

	/**
	 * "sub" adds 1, so intersection widths follow the same inclusive-pixel count as the areas in
	 * nonMaxSuppression. An unknown mode leaves zeros.
	 */
	private static float[] elementwise(float[] a, float[] b, String mode) {
		float[] out = new float[a.length];
		for(int i = 0; i < a.length; i++) {
			if (Objects.equals(mode, "add")) out[i] = a[i] + b[i] + 1;
			else if (Objects.equals(mode, "sub")) out[i] = a[i] - b[i] + 1;
			else if (Objects.equals(mode, "mul")) out[i] = a[i] * b[i];
			else if (Objects.equals(mode, "div")) out[i] = a[i] / b[i];
		}
		return out;
	}

	// Picks arr at every index except the last one
	private static float[] gather(float[] arr, int[] index) {
		float[] out = new float[index.length - 1];
		for(int i = 0; i < index.length - 1; i++) out[i] = arr[index[i]];
		return out;
	}

	/**
	 * Starts from 0, so an array with no positive element yields 0.
	 */
	private static float max(float[] a) {
		float max = 0;
		for(float e : a) if (e > max) max = e;
		return max;
	}

	/**
	 * Returns indices that order a ascending. Arrays.sort on objects is stable, so ties keep index
	 * order.
	 */
	public static int[] argsort(float[] a) {
		int n = a.length;
		Integer[] indexes = new Integer[n];
		for(int i = 0; i < n; i++) indexes[i] = i;
		Arrays.sort(indexes, new IndexScoreComparator(a));
		int[] indexes_ = new int[n];
		for(int i = 0; i < n; i++) indexes_[i] = indexes[i];
		return indexes_;
	}

	private static class IndexScoreComparator implements Comparator<Integer> {
		private final float[] scores;

		public IndexScoreComparator(float[] scores) {
			this.scores = scores;
		}

		@Override
		public int compare(Integer i1, Integer i2) {
			return Float.compare(scores[i1], scores[i2]);
		}
	}

	/**
	 * postprocess calls this with start 0, where it returns the first end entries of s.
	 */
	public static int[] copyRange(int[] s, int start, int end) {
		int[] d = new int[end - start];
		for(int i = 0; i < s.length; i++) {
			if (i >= start && i < end) {
				d[i] = s[i];
			}
		}
		return d;
	}

	/**
	 * Returns s[indexes.get(i)] for each i, in list order.
	 */
	public static int[] selectIndices(int[] s, List<Integer> indexes) {
		int[] d = new int[indexes.size()];
		for(int i = 0; i < indexes.size(); i++) {
			d[i] = s[indexes.get(i)];
		}
		return d;
	}

	/**
	 * Greedy suppression that returns the indices of kept boxes, highest score first.
	 */
	private static int[] nonMaxSuppression(float[][] boxes, float[] scores, float iouThreshold) {

		float[] x1 = new float[boxes.length], y1 = new float[boxes.length], x2 = new float[boxes.length], y2 = new float[boxes.length];
		float[] areas = new float[boxes.length];
		for(int i = 0; i < boxes.length; i++) {
			x1[i] = boxes[i][0];
			y1[i] = boxes[i][1];
			x2[i] = boxes[i][2];
			y2[i] = boxes[i][3];
			// Areas count pixels inclusively, hence the +1 on each side.
			areas[i] = (x2[i] - x1[i] + 1) * (y2[i] - y1[i] + 1);
		}

		// Ascending order, so the best remaining box is always the last one
		int[] indexes = argsort(scores);
		List<Integer> keep = new ArrayList<>();
		// Each pass keeps the best remaining box, computes the IoU of every other remaining box
		// against it, and keeps only those below iouThreshold. gather drops the best box itself,
		// so the list shrinks on every pass and the loop ends.
		while (indexes.length > 0) {
			int last = indexes[indexes.length - 1];
			keep.add(last);
			float[] ix1 = clampMin(x1[last], gather(x1, indexes));
			float[] ix2 = clampMax(x2[last], gather(x2, indexes));
			float[] iy1 = clampMin(y1[last], gather(y1, indexes));
			float[] iy2 = clampMax(y2[last], gather(y2, indexes));

			float[] w = clampMin(0, elementwise(ix2, ix1, "sub"));
			float[] h = clampMin(0, elementwise(iy2, iy1, "sub"));

			float[] intersection = elementwise(w, h, "mul");
			float[] union = gather(areas, indexes);
			float[] iou = new float[union.length];
			for(int i = 0; i < union.length; i++) {
				// Boxes [0,0,9,9] and [5,0,14,9] each have area 100. The intersection is 5 x 10 =
				// 50, so IoU = 50 / (100 + 100 - 50) = 0.33, and the second box survives a 0.45
				// threshold.
				iou[i] = intersection[i] / (areas[last] + union[i] - intersection[i]);
			}

			List<Integer> indexs = new ArrayList<>();
			for(int i = 0; i < iou.length; i++) {
				// Position i indexes into indexes without its last entry, and selectIndices maps
				// it back to a box index.
				if (iou[i] < iouThreshold) indexs.add(i);
			}
			indexes = selectIndices(indexes, indexs);
		}
		return toIntArray(keep);
	}

	public static String[] toStringArray(List<String> s) {
		String[] out = new String[s.size()];
		for(int i = 0; i < s.size(); i++) out[i] = s.get(i);
		return out;
	}

	/**
	 * Needs a non-empty list, because the first element sizes the rows. The rows are the list's
	 * own arrays.
	 */
	public static float[][] toMatrix(List<float[]> s) {
		float[][] out = new float[s.size()][s.get(0).length];
		for(int i = 0; i < s.size(); i++) out[i] = s.get(i);
		return out;
	}

	/**
	 * Needs a non-empty list, because the first element sizes the inner dimensions. The entries
	 * are the list's own arrays.
	 */
	public static float[][][] toTensor(List<float[][]> s) {
		float[][][] out = new float[s.size()][s.get(0).length][s.get(0)[0].length];
		for(int i = 0; i < s.size(); i++) out[i] = s.get(i);
		return out;
	}

	public static float[] toFloatArray(List<Float> s) {
		float[] out = new float[s.size()];
		for(int i = 0; i < s.size(); i++) out[i] = s.get(i);
		return out;
	}

	public static int[] toIntArray(List<Integer> s) {
		int[] out = new int[s.size()];
		for(int i = 0; i < s.size(); i++) out[i] = s.get(i);
		return out;
	}

//	[r, c] x [s, r_, c] -> [r, s, r_]
	public static float[][][] matMulSigmoid(float[][] x, float[][][] y, Boolean sigmoid) {
		int r = x.length;
		int c = x[0].length;
		int s = y.length;
		int r_ = y[0].length;
		if (c != y[0][0].length) {
			throw new IllegalArgumentException("Incompatible matrix dimensions");
		}

		float[][][] result = new float[r][s][r_];
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < s; j++) {
				for (int k = 0; k < r_; k++) {
					result[i][j][k] = 0;
					for (int l = 0; l < x[i].length; l++) {
						result[i][j][k] += x[i][l] * y[j][k][l];
					}
					if (sigmoid) result[i][j][k] = (float) (1.0 / (1.0 + Math.exp(-result[i][j][k])));
				}
			}
		}
		return result;
	}

	/**
	 * Zeroes every mask pixel outside its detection's box on the mask grid. Column w survives only
	 * when x1 <= w < x2, and row h only when y1 <= h < y2.
	 */
	public static float[][][] applyRangeMask(float[][][] masks, float[] no_pad_x1, float[] no_pad_y1, float[] no_pad_x2, float[] no_pad_y2, float[] iota1, float[] iota0) {
		int a0 = masks.length, a1 = masks[0].length, a2 = masks[0][0].length;
		float[][][] output = new float[a0][a1][a2];
		for(int i = 0; i < a0; i++) {
			for(int h = 0; h < a1; h++) {
				for(int w = 0; w < a2; w++) {
					float b0 = (iota1[w] >= no_pad_x1[i] ? 1.0f : 0) * (iota1[w] < no_pad_x2[i] ? 1.0f : 0),
						 b1 = (iota0[h] >= no_pad_y1[i] ? 1.0f : 0) * (iota0[h] < no_pad_y2[i] ? 1.0f : 0);
					output[i][h][w] = masks[i][h][w] * b0 * b1;
				}
			}
		}
		return output;
	}
}
