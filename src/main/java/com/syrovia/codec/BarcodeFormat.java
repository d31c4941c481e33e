package com.syrovia.codec;

/**
 * 条码类型
 */
public enum BarcodeFormat {
	CODE_128,
	CODE_39,
	ITF,
	EAN_13,
	EAN_8,
	UPC_A,
	UPC_E,
	ISBN,
	CODABAR,
	CODE_93,
	/** 扩展 Code 39（全 ASCII） */
	ECODE_39,
	ITF_14,
	/** 中国邮政码 */
	CHINA_POST,
	/** 矩阵 2 of 5 */
	MATRIX_25,
	/** 工业 2 of 5 */
	INDUSTRIAL_25,
	QR_CODE,
	DATA_MATRIX
}
