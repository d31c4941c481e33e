package com.syrovia.codec.common;

/**
 * 二值矩阵，(x, y) 为 true 表示深色模块；数据存放在 ZXing 的 BitMatrix 中
 */
public final class BitMatrix {

	private final com.google.zxing.common.BitMatrix bits;

	public BitMatrix(int width, int height) {
		this(new com.google.zxing.common.BitMatrix(width, height));
	}

	public BitMatrix(com.google.zxing.common.BitMatrix bits) {
		this.bits = bits;
	}

	public int getWidth() {
		return bits.getWidth();
	}

	public int getHeight() {
		return bits.getHeight();
	}

	public boolean get(int x, int y) {
		return bits.get(x, y);
	}

	/**
	 * 将左上角为 (left, top)、大小为 width x height 的区域置为深色
	 */
	public void setRegion(int left, int top, int width, int height) {
		bits.setRegion(left, top, width, height);
	}
}
