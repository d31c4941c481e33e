/*
 * Holds groups of payloads that share one type value, to be sent one after another with the
 * data-package command. The classes here only store them.
 */
package com.syrovia.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 发往打印机的数据包（如字库、图片）。
 */
public final class DataPackages {
    private DataPackages() {
    }

    /**
     * 一组同类的数据包，依次以 {@link DataPackage#CMD_DATA_PACKAGE} 发送，每个数据包可分成若干块。
     */
    public static class Group {
        /**
         * 数据包的类型（由打印机定义，如字库、图片）
         */
        public final int type;

        /**
         * 各个数据包的内容
         */
        public final List<byte[]> packages;

        public Group(int type, byte[]... packages) {
            this.type = type;
            // Arrays.asList gives a fixed-size view over the passed array, so later writes into
            // that array still show through the list.
            this.packages = Collections.unmodifiableList(Arrays.asList(packages));
        }
    }
}
