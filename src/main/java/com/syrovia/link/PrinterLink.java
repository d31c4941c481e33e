/*
 * Represents a "p" link whose 5-character body encodes a printer's brand code, paper width and
 * checksum. Link.parse calls create, which decodes the body. isValid then matches a MAC address
 * string against those values using BluetoothUtil.parseMac and Link.checksum.
 */
package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.ble.BluetoothUtil;
import com.syrovia.barcode.BarcodeWriter.EncodeParams;
import com.syrovia.common.StringUtils;

public final class PrinterLink extends Link {
    /**
     * Indexed by the low 3 bits of the body's second character. Codes 5 to 7 have no entry and are
     * kept as raw numbers.
     */
    public static final int[] PAPER_WIDTHS = new int[]{
            305, 180, 203, 300, 600
    };

    private String brandCode;
    private int widthCode;
    private int checkValue;

    private PrinterLink(String link, String id, String code, String checkASCII, String checkString, String brandCode, int codeIndex, int widthCode, int checkValue) {
        super(link, id, code, checkASCII, checkString);

        this.brandCode = brandCode;
        this.widthCode = widthCode;
        this.checkValue = checkValue;
    }

    /**
     * A MAC passes only when it has at least 10 characters and StringUtils.lastTwoChars(mac, 2)
     * equals brandCode ignoring case. parseMac must also not report Invalid, its widthCode must
     * equal this link's, and Link.checksum(mac) must equal checkValue.
     */
    public final boolean isValid(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        if (mac.length() < 10) {
            return false;
        }

        if (!StringUtils.lastTwoChars(mac, 2).equalsIgnoreCase(brandCode)) {
            return false;
        }

        BluetoothUtil.ParseResult result = new BluetoothUtil.ParseResult();
        if (BluetoothUtil.parseMac(mac, result) == BluetoothUtil.ParseStatus.Invalid) {
            return false;
        }
        if (widthCode != result.widthCode) {
            return false;
        }

        if (checksum(mac) != checkValue) {
            return false;
        }

        return true;
    }

    protected static PrinterLink create(String link, String id, String code, String checkASCII, String checkString) {
        // The body is three encoded characters followed by a two-digit brand code.
        if (code.length() != 5) {
            return null;
        }

        String brandCode;
        if (!TextUtils.isDigitsOnly(brandCode = code.substring(3, 5))) {
            return null;
        }

        int codeIndex;
        // Each of the first three characters must map through EncodeParams.charToIndex to a value
        // from 0 to 63.
        if ((codeIndex = EncodeParams.charToIndex(code.charAt(0))) < 0 || codeIndex >= 64) {
            return null;
        }

        int secondIndex;
        if ((secondIndex = EncodeParams.charToIndex(code.charAt(1))) < 0 || secondIndex >= 64) {
            return null;
        }

        int thirdIndex;
        if ((thirdIndex = EncodeParams.charToIndex(code.charAt(2))) < 0 || thirdIndex >= 64) {
            return null;
        }

        // 第二位的高3位与第三位组成校验值，低3位为宽度索引
        int checkValue = (secondIndex >>> 3 << 6) | thirdIndex;
        int widthCode;
        // With secondIndex 10, the low bits are 2 and widthCode becomes PAPER_WIDTHS[2] = 203.
        // With secondIndex 13, the low bits are 5 and widthCode stays 5.
        if ((widthCode = secondIndex & 0x7) < 5) {
            widthCode = PAPER_WIDTHS[widthCode];
        }
        return new PrinterLink(link, id, code, checkASCII, checkString, brandCode, codeIndex, widthCode, checkValue);
    }
}
