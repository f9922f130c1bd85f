/*
 * Holds one frame's detections as parallel arrays indexed by detection: boxes, scores, class ids,
 * masks and display labels. DetectionPostprocessor fills it through the setters. setLabels needs
 * classIds, and keepBestPerClass needs labels, so labels must be set before reducing to one
 * detection per class.
 */
package com.zendebex.mdr.data.tflite;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfPoint;

public class DetectionResult {

	/**
	 * hasOverlap records that some class had two detections both scoring above 0.4.
	 */
	public boolean ready, hasOverlap = false;
	public float[] scores;
	public float[][] boxes;
	public float[][][] masks;
	public int[] classIds;
	public String[] labels;
	public String errorMessage;

	public void setContours(List<MatOfPoint> contours) {
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setScores(float[] scores) {
		this.scores = scores;
	}

	public void setClassIds(int[] classIds) {
		this.classIds = classIds;
	}

	/**
	 * labels is the model's class-name table indexed by class id. When DocumentLabels' field-name
	 * map contains a raw name, the mapped value is stored instead.
	 */
	public void setLabels(String[] labels) {
		DocumentLabels.initFieldNameMap();
		this.labels = new String[classIds.length];
		for(int i = 0; i < classIds.length; i++) {
			if (DocumentLabels.getFieldNameMap().containsKey(labels[classIds[i]])) {
				this.labels[i] = (String) DocumentLabels.getFieldNameMap().get(labels[classIds[i]]);
			}
			else {
				this.labels[i] = labels[classIds[i]];
			}
		}
	}

	public void setBoxes(float[][] boxes) {
		this.boxes = boxes;
	}

	public void setMasks(float[][][] masks) {
		this.masks = masks;
	}

	public float[][] getBoxes() {
		return boxes;
	}

	public boolean isReady() {
		return ready;
	}

	public String[] getLabels() {
		return labels;
	}

	/**
	 * boxes is null after clear and when postprocess found nothing, so check isReady first.
	 */
	public int getCount() {
		return boxes.length;
	}

	public float[][][] getMasks() {
		return masks;
	}

	/**
	 * Keeps the highest-scoring detection per class, ordered by each class's first appearance. n
	 * always equals the list sizes, so add(n, …) appends, and on a tie the earlier detection
	 * stays. Needs at least one detection, because toMatrix and toTensor read the first element.
	 */
	public void keepBestPerClass() {
		List<Integer> classId_s = new ArrayList<>();
		List<Float> score_s = new ArrayList<>();
		List<String> label_s = new ArrayList<>();
		List<float[]> box_s = new ArrayList<>();
		List<float[][]> mask_s = new ArrayList<>();
		for(int i = 0, n = 0; i < getCount(); i++) {
			if (!classId_s.contains(classIds[i])) {
				classId_s.add(n, classIds[i]);
				score_s.add(n, scores[i]);
				label_s.add(n, labels[i]);
				box_s.add(n, boxes[i]);
				mask_s.add(n, masks[i]);
				n++;
			}
			else {
				int ind = classId_s.indexOf(classIds[i]);
				if (scores[i] > .4 && score_s.get(ind) > .4) hasOverlap = true;
				if (scores[i] > score_s.get(ind)) {
					classId_s.set(ind, classIds[i]);
					score_s.set(ind, scores[i]);
					label_s.set(ind, labels[i]);
					box_s.set(ind, boxes[i]);
					mask_s.set(ind, masks[i]);
				}
			}
		}

		boxes = DetectionPostprocessor.toMatrix(box_s);
		classIds = DetectionPostprocessor.toIntArray(classId_s);
		scores = DetectionPostprocessor.toFloatArray(score_s);
		labels = DetectionPostprocessor.toStringArray(label_s);
		masks = DetectionPostprocessor.toTensor(mask_s);
	}

	public void clear() {
		boxes = null;
		masks = null;
		classIds = null;
		labels = null;
		scores = null;
		ready = false;
	}
}
