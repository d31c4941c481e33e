/*
 * Provides the shared base for the barcode writers. Each subclass supplies normalizeContent and
 * encode, and calls buildHints to fill in a character set before passing the hint map to its
 * encoder. The hint map is one mutable field per writer, so entries put into it persist across
 * encode calls on the same instance. EncodeParams carries content and flags into an EncodeResult,
 * and toBitmap turns a result matrix into an image. The remaining static helpers read resource
 * strings, normalize UUID text, copy Messages and register receivers by reflection.
 */
package com.syrovia.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.common.BooleanUtils;
import com.syrovia.common.IntHolder;
import com.syrovia.common.ReflectUtils;
import com.syrovia.common.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * <p>
 * 用于生成二维码、条码或者DM码的矩阵
 * </p>
 *
 * 获取生成的条码或者二维码的对应图片数据：先获取BitMatrix对象，然后通过使用toBitmap即可获取该数据<br>
 * Bitmap bitmap = toBitmap(matrix);
 */
public abstract class BarcodeWriter {

	/**
	 * Shared, mutable hint map: subclass constructors read and remove entries from it, and
	 * buildHints adds to it while encoding.
	 */
	protected final Map<EncodeHintType, Object> hints;

	protected BarcodeWriter(Map<EncodeHintType, Object> hints) {
		// A null map is replaced by an empty HashMap, but a non-null map is kept by reference, so
		// later puts and removes are visible to the caller that passed it.
		if (hints == null) {
			hints = new HashMap<EncodeHintType, Object>();
		}
		this.hints = hints;
	}

	/**
	 *
	 * <p>
	 * 矩阵生成： 根据内容生成二维码或者条码矩阵
	 * </P>
	 *
	 * @param contents
	 *            条码内容
	 * @param hint_width
	 *            宽度提示
	 * @param hint_height
	 *            高度提示
	 * @return 生成结果。如果是条码，矩阵为一维矩阵信息，即高度为1
	 */
	public abstract EncodeResult encode(String contents, int hint_width, int hint_height);

    /**
     * 内容变换
     */
	protected abstract String normalizeContent(String content);

    /**
     * 根据内容中是否存在 U+0100 及以上的字符设置字符集
     */
	protected Map<EncodeHintType, Object> buildHints(String content) {
		// A charset is chosen only when none is set yet. Because it then stays in the shared map,
		// the first content encoded decides it for later calls. Example: "abc" or "é" (U+00E9)
		// gives ISO-8859-1, while "中" (U+4E2D) lies at U+0100 or above and gives UTF-8.
		if (!hints.containsKey(EncodeHintType.CHARACTER_SET)) {
			content = normalizeContent(content);
			boolean isLatin1 = TextUtils.isEmpty(content) ||
					!Pattern.compile("[\u0100-\uFFFF]").matcher(content).find();
			if (isLatin1) {
				hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
			} else {
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			}
		}
		return hints;
	}

	/**
	 * Inputs for one encode. The copy constructors below build a new instance from an old one,
	 * replacing the format, the fixed-length flag, or the content and checksum/text flags, and
	 * keeping the rest.
	 */
	public static class EncodeParams {

		public final String content;
		public final boolean hasQuietZone;
		public final boolean hasTextBelow;

		private BarcodeFormat format;
		private boolean checksumEnabled;
		private boolean fixedLength;

		public EncodeParams(BarcodeFormat format, String content) {
			this(format, content, false, false, false, false);
		}

		public EncodeParams(BarcodeFormat format, String content, boolean checksumEnabled, boolean hasQuietZone,
				boolean hasTextBelow) {
			this(format, content, checksumEnabled, false, hasQuietZone, hasTextBelow);
		}

		public EncodeParams(BarcodeFormat format, String content, boolean checksumEnabled, boolean fixedLength,
				boolean hasQuietZone, boolean hasTextBelow) {
			this.format = format;
			this.content = content;
			this.checksumEnabled = checksumEnabled;
			this.fixedLength = fixedLength;
			this.hasQuietZone = hasQuietZone;
			this.hasTextBelow = hasTextBelow;
		}

		public EncodeParams(EncodeParams oldParams, BarcodeFormat format) {
			this(format, oldParams.content, oldParams.checksumEnabled, oldParams.fixedLength, oldParams.hasQuietZone,
					oldParams.hasTextBelow);
		}

		public EncodeParams(EncodeParams oldParams, boolean fixedLength) {
			this(oldParams.format, oldParams.content, oldParams.checksumEnabled, fixedLength, oldParams.hasQuietZone,
					oldParams.hasTextBelow);
		}

		public EncodeParams(EncodeParams oldParams, String content, boolean checksumEnabled) {
			this(oldParams.format, content, checksumEnabled, oldParams.fixedLength, oldParams.hasQuietZone,
					oldParams.hasTextBelow);
		}

		public EncodeParams(EncodeParams oldParams, String content, boolean checksumEnabled, boolean hasTextBelow) {
			this(oldParams.format, content, checksumEnabled, oldParams.fixedLength, oldParams.hasQuietZone,
					hasTextBelow);
		}

		/**
		 * Sets or clears the mask bits. Example: flags 0b0101 with mask 0b0010 and set true gives
		 * 0b0111, and mask 0b0100 with set false gives 0b0001.
		 */
		public static int setFlagBit(int flags, int mask, boolean set) {
			if (set)
				return flags | mask;
			else
				return flags & ~mask;
		}

		/**
		 * Maps A–Z, a–z, 0–9, '-', '_', '.' to consecutive indexes: 'A' is 0, 'a' is 26, '0' is
		 * 52, '-' is 62, '_' is 63 and '.' is 64. Any other character gives -1. Example: 'c' gives
		 * 2 + 25 + 1 = 28.
		 */
		public static int charToIndex(char c) {
			if (c >= 'A' && c <= 'Z')
				return c - 'A';
			if (c >= 'a' && c <= 'z')
				return c - 'a' + ('Z' - 'A') + 1;
			if (c >= '0' && c <= '9')
				return c - '0' + ('Z' - 'A') + ('z' - 'a') + 2;
			switch (c) {
			case '-':
				return ('Z' - 'A') + ('z' - 'a') + ('9' - '0') + 3;
			case '_':
				return ('Z' - 'A') + ('z' - 'a') + ('9' - '0') + 4;
			case '.':
				return ('Z' - 'A') + ('z' - 'a') + ('9' - '0') + 5;
			default:
				break;
			}
			return -1;
		}

        public static Message copyMessage(Message message) {
            if (message == null) return null;
            // The bundle is detached while obtain runs and then restored. Both messages then hold
            // the Bundle that peekData returned, set explicitly through setData.
            Bundle data = message.peekData();
            message.setData(null);
            Message copy = Message.obtain(message);
            message.setData(data);
            if (copy == null) return null;
            copy.setData(data);
            return copy;
        }
	}

    /**
     * 将生成的码值矩阵转换为图片数据BITMAP
     *
     * @param matrix
     *            生成的二维矩阵
     * @return 根据二维或者条码矩阵生成的图像对象BITMAP
     */
	public static Bitmap toBitmap(BitMatrix matrix) {
        // Pixels are filled row by row, with row y starting at y * width: set modules become
        // opaque black and clear ones opaque white. Example: a 3x1 matrix true,false,true gives
        // black, white, black.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        int pixelOn = 0xFF000000;
        int pixelOff = 0xFFFFFFFF;

        int offset = 0;
        for (int y = 0; y < height; y++) {
            offset = y * width;
            for (int x = 0; x < width; x++) {
	            pixels[offset + x] = matrix.get(x, y) ? pixelOn : pixelOff;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

	public static boolean getBooleanResource(int id, boolean defaultValue) {
		return BooleanUtils.parse(com.syrovia.view.ResourceStrings.get(id), defaultValue);
	}

	public static String getStringResource(int id, String defaultValue) {
		String value = com.syrovia.view.ResourceStrings.get(id);
		return (value == null) ? defaultValue : value;
	}

	public static int getIntResource(int id, int defaultValue) {
		String value = com.syrovia.view.ResourceStrings.get(id);
		// Null or empty text, or text that IntHolder.parse returns null for, falls back to
		// defaultValue.
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}
		IntHolder iValue = IntHolder.parse(value);
		return (iValue == null) ? defaultValue : iValue.value;
	}

	/**
	 * Accepts 32 characters, inserting hyphens in an 8-4-4-4-12 layout, or 36 characters as they
	 * are. Other lengths, empty input, or text UUID.fromString rejects all give null; otherwise
	 * the result is lowercased. Example: "0123456789ABCDEF0123456789ABCDEF" becomes
	 * "01234567-89ab-cdef-0123-456789abcdef".
	 */
	public static String normalizeUuid(String uuid) {
		if (TextUtils.isEmpty(uuid)) return null;
		switch (uuid.length()) {
		case 32:
			uuid = uuid.substring(0, 8) + '-' + uuid.substring(8, 12) + '-' + uuid.substring(12, 16)
					+ '-' + uuid.substring(16, 20) + '-' + uuid.substring(20, 32);
			break;
		case 36:
			break;
		default:
			uuid = null;
			break;
		}
		if (uuid != null) {
			try {
				if (UUID.fromString(uuid) == null) {
					uuid = null;
				} else {
					uuid = StringUtils.toLowerCase(uuid);
				}
			} catch (Throwable e) {
				uuid = null;
			}
		}
		return uuid;
	}

	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (context == null || receiver == null) return null;
		// The method is looked up on the runtime class of context and invoked reflectively. A null
		// context or receiver, a failed lookup, or a non-Intent result gives null.
		Method m = ReflectUtils.findMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
		if (m == null) return null;
		Object ret = ReflectUtils.invoke(m, context, receiver, filter);
		return (ret instanceof Intent) ? (Intent) ret : null;
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) return;
		// Uses the same reflective lookup, and does nothing when context, receiver or the method
		// is missing.
		Method m = ReflectUtils.findMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class);
		if (m == null) return;
		ReflectUtils.invoke(m, context, receiver);
	}
}
