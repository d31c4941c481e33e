/*
 * Reassembles packets from a byte stream that may arrive in pieces of any size. Each parse call
 * feeds bytes one at a time into a growing buffer, and the loop in parse(byte) extracts every
 * complete packet whose checksum matches. A matched packet is offered to the registered listeners
 * in registration order, and a Request blocked in waitAnswer is woken when a packet with its
 * command arrives. A packet that no listener claims reaches the abstract onPackage.
 */
package com.syrovia.data;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据包解析器：把收到的字节（可以分多次、任意切分）拼成数据包，格式见 {@link DataPackage}。
 * 长度或校验不对的包被丢弃，从其后的下一个 START 继续解析。每个完整的包先依次交给登记的监听者，
 * 没有监听者处理时交给 {@link #onPackage(DataPackage)}。
 */
public abstract class DataHandler {

    /**
     * 数据包监听者。
     */
    public interface Listener {
        /**
         * 收到一个数据包。返回 true 表示已处理：该包不再往下传，监听者也随之移除。
         */
        boolean onPackage(DataPackage pkg);
    }

    /**
     * 等待一个应答的请求：收到命令为 command 的包时处理之并唤醒 {@link #waitAnswer(long)}。
     * 超时的请求在下一个包到来时移除。
     */
    public static class Request implements Listener {
        public final int command;
        private DataPackage answer;
        /**
         * Set by waitAnswer when it gives up. deliver reads it without taking this Request's lock.
         */
        private volatile boolean expired;

        public Request(int command) {
            this.command = command;
        }

        @Override
        public synchronized boolean onPackage(DataPackage pkg) {
            // An expired request declines every packet, so a late answer falls through to the
            // other listeners or to onPackage.
            if (expired || pkg.command != command) {
                return false;
            }
            answer = pkg;
            notifyAll();
            return true;
        }

        /**
         * 等待应答，超时返回 null。
         */
        public synchronized DataPackage waitAnswer(long timeout) {
            // The deadline is fixed up front and the remaining time is recomputed after each wake,
            // so extra wake-ups never lengthen the total wait.
            long end = System.currentTimeMillis() + timeout;
            long left = timeout;
            while (answer == null && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the result is whatever has arrived,
                    // possibly null.
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            // This runs under the same lock as onPackage. An answer either arrives before this
            // line and is returned, or it is refused afterwards. deliver later removes the expired
            // request.
            expired = answer == null;
            return answer;
        }
    }

    /**
     * A copy-on-write list lets deliver remove entries while it iterates, and lets addRequest run
     * during delivery.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * While count > 0 the buffer always begins with START. It doubles in size whenever it fills.
     */
    private byte[] buffer = new byte[64];
    private int count;

    /**
     * 登记一个监听者（或请求）。
     */
    public final void addRequest(Listener listener) {
        listeners.add(listener);
    }

    public final void parse(byte[] data, int length) {
        parse(data, 0, length);
    }

    public final void parse(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            parse(data[offset + i]);
        }
    }

    public final void parse(byte data) {
        // Bytes before a START are noise and never enter the buffer.
        if (count == 0 && data != DataPackage.START) {
            return;
        }
        if (count == buffer.length) {
            buffer = Arrays.copyOf(buffer, count * 2);
        }
        buffer[count++] = data;
        // Three bytes (START, command, first length byte) are enough to know the header size. The
        // loop repeats because a skip can leave further complete packets in the buffer.
        while (count >= 3) {
            int length = buffer[2] & 0xFF;
            int head = 3;
            // Two-byte length: for a header 1F 40 C1 23 the length is 0x123, so the packet spans 4
            // + 291 + 1 = 296 bytes.
            if (length >= 0xC0) {
                if (count < 4) {
                    return;
                }
                length = ((length & 0x3F) << 8) | (buffer[3] & 0xFF);
                head = 4;
            }
            int total = head + length + 1;
            if (count < total) {
                return;
            }
            int sum = 0;
            for (int i = 1; i < total - 1; i++) {
                sum += buffer[i];
            }
            // Compares the low eight bits of the complemented sum with the checksum byte,
            // mirroring CommandBuilder.build.
            if ((byte) ~sum == buffer[total - 1]) {
                DataPackage pkg = new DataPackage(buffer[1] & 0xFF, Arrays.copyOfRange(buffer, head, total - 1));
                skip(total);
                deliver(pkg);
            } else {
                // On a bad checksum only the START byte is dropped. skip then resumes at the next
                // START inside the rejected bytes, so a real packet hidden among them is not lost.
                skip(1);
            }
        }
    }

    /**
     * 丢掉前 n 个字节，再丢掉下一个 START 之前的字节。
     */
    private void skip(int n) {
        // If no later START exists, the buffer empties completely.
        while (n < count && buffer[n] != DataPackage.START) {
            n++;
        }
        System.arraycopy(buffer, n, buffer, 0, count - n);
        count -= n;
    }

    private void deliver(DataPackage pkg) {
        for (Listener listener : listeners) {
            // Expired requests are removed here, one packet at a time, rather than when they time
            // out.
            if (listener instanceof Request && ((Request) listener).expired) {
                listeners.remove(listener);
            } else if (listener.onPackage(pkg)) {
                // Only the first listener that claims a packet sees it, and that listener is
                // removed after this one use.
                listeners.remove(listener);
                return;
            }
        }
        onPackage(pkg);
    }

    /**
     * 收到一个没有监听者处理的数据包。
     */
    protected abstract void onPackage(DataPackage data);
}
