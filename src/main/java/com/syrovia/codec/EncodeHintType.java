/*
 * Stands in for ZXing's encode hints: each constant stores the ZXing key it maps to, and toZxing
 * rebuilds a caller's map under those keys before QrEncoder or MatrixEncoder hands it to ZXing.
 */
package com.syrovia.codec;

import java.util.EnumMap;
import java.util.Map;

/**
 * 编码提示，每项对应 ZXing 的一个 EncodeHintType
 */
public enum EncodeHintType {
	/** 字符集名称（String），例如 "UTF-8" */
	CHARACTER_SET(com.google.zxing.EncodeHintType.CHARACTER_SET),
	/** 四周空白的模块数（Integer） */
	MARGIN(com.google.zxing.EncodeHintType.MARGIN),
	/** QR 码纠错级别（ErrorCorrectionLevel） */
	ERROR_CORRECTION(com.google.zxing.EncodeHintType.ERROR_CORRECTION),
	/** 分段编码（Boolean）：QR 码按内容分段选用最短的编码模式，即 ZXing 的紧凑模式 */
	ENCODING_SEGMENT(com.google.zxing.EncodeHintType.QR_COMPACT);

	private final com.google.zxing.EncodeHintType zxingType;

	EncodeHintType(com.google.zxing.EncodeHintType zxingType) {
		this.zxingType = zxingType;
	}

	/**
	 * 转换为 ZXing 的提示，值保持不变
	 */
	public static Map<com.google.zxing.EncodeHintType, Object> toZxing(Map<EncodeHintType, Object> hints) {
		// A new map on each call, empty for null hints, so a caller such as MatrixEncoder can add
		// more ZXing hints to it.
		Map<com.google.zxing.EncodeHintType, Object> result = new EnumMap<>(com.google.zxing.EncodeHintType.class);
		if (hints != null) {
			for (Map.Entry<EncodeHintType, Object> entry : hints.entrySet()) {
				result.put(entry.getKey().zxingType, entry.getValue());
			}
		}
		return result;
	}
}
