package com.syrovia.link;

/**
 * 带校验值的链接（标签链接、小链接、"r" 链接）的基类。
 *
 * The body of such a link ends in one digit, which its create reads as checkValue (0 to 9); the
 * rest is the code.
 */
public abstract class CodedLink extends Link {
    public final int checkValue;

    protected CodedLink(String link, String id, String code, String checkASCII, String checkString, int checkValue) {
        super(link, id, code, checkASCII, checkString);
        this.checkValue = checkValue;
    }
}
