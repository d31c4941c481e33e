package com.syrovia.codec.qrcode.correction;

/**
 * QR 码纠错级别，按纠错能力从低到高排列
 */
public enum ErrorCorrectionLevel {
	/** 约 7% */
	L,
	/** 约 15% */
	M,
	/** 约 25% */
	Q,
	/** 约 30% */
	H
}
