/*
 * Base for one-dimensional writers: prepare wraps the content with the writer's format in an
 * EncodeParams, and encode either delegates to the ZXing writer or is overridden by subclasses
 * that pass a null writer.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.syrovia.barcode.BarcodeWriter.EncodeParams;
import com.syrovia.codec.BarcodeFormat;

/**
 * 一维条码编码器。ZXing 支持的条码交给其编码器，其余由子类重写 encode。
 */
public abstract class OneDimensionalWriter {

	private final BarcodeFormat format;
	private final OneDimensionalCodeWriter writer;

	protected OneDimensionalWriter(BarcodeFormat format, OneDimensionalCodeWriter writer) {
		this.format = format;
		this.writer = writer;
	}

	/**
	 * 实际要编码的内容，例如补上校验位；默认与输入相同
	 */
	public EncodeParams prepare(String content) {
		return new EncodeParams(format, content);
	}

	/**
	 * 生成条码的模块，true 为条，不含空白区
	 *
	 * @throws IllegalArgumentException 该条码不能编码此内容
	 */
	public boolean[] encode(String content) {
		return writer.encode(content);
	}
}
