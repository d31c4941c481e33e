/*
 * Runs a hierarchical state machine whose state is a 32-bit int with one byte per level, with the
 * top byte as the outermost level. setState finds the common parent prefix of the old and new
 * states. It sends exit events from the deepest old level up to that prefix, stores the new state,
 * and then sends enter events from just below the prefix down to the new state's deepest level. A
 * setState called from inside those callbacks is held and applied once they finish. dispatchEvent
 * offers an event to each level, deepest first, and postEvent and the delayed sub-state methods
 * route events through a lazily created Handler whose callback calls dispatchEvent on that
 * Handler's thread.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/* 多级状态机。
 * 
 * 状态用一个32位的整数表示，每个字节表示一级状态：最高字节为第一级，依次向低字节为子状态。
 * 切换状态时，先由当前最低一级向上，对与新状态不同的各级发送退出事件(sExitEvent)；
 * 再由与原状态不同的那一级开始，向下对新状态的各级发送进入事件(sEnterEvent)。
 * 事件可以同步分发(dispatchEvent)，也可以利用Android的Message机制异步分发(postEvent)。
 */
public abstract class StateMachine {

    /* 构造函数。name用于调试信息。 */
    public StateMachine(String name) {
        this.name = name;
    }

    /* 在状态level上处理事件event。返回非0表示事件已处理。 */
    public abstract int onStateEvent(int level, int event, int value, Object object);

    /* 设置新的状态机状态。*/
    public final void setState(int nextState) {
        setState(nextState, 0, null);
    }

    /* 设置新的状态机状态。*/
    public final void setState(int nextState, int nextValue) {
        setState(nextState, nextValue, null);
    }

    /* 设置新的状态机状态。*/
    public final void setState(int nextState, int nextValue, Object nextObject) {
        // An unchanged state sends no exit or enter events, even when nextValue or nextObject
        // differ from the last call.
        if (nextState == state) {
            // 当前状态没有变化
            return;
        }

        // dispatchState 1 means exit/enter callbacks are running and 2 means a nested request is
        // waiting; only the last nested request is kept, because each one overwrites the pending
        // fields.
        if (dispatchState != 0) {
            // 正在处理状态切换事件，先记录新的状态，等发送完状态切换事件后，再提交新的状态。
            dispatchState = 2;
            pendingState = nextState;
            pendingValue = nextValue;
            pendingObject = nextObject;
            return;
        }

        // 状态差异切图
        int mask, level;
        int currState = state;

        // 当前状态和新状态最低一级的掩码。
        level = levelMask(currState);
        int nextMask = levelMask(nextState);

        // 找出两个状态相同部分的掩码，即共同父状态。
        for (mask = -1; mask != 0; mask <<= 8) {
            // mask starts at -1 (all four bytes) and loses its lowest byte each pass, so it stops
            // at the longest run of top bytes equal in both states. For 0x01020000 to 0x01030000
            // only 0xFF000000 matches; if even the top bytes differ the loop ends with mask 0.
            if ((mask & currState) == (mask & nextState))
                break;
        }

        // 发送状态退出事件。注：退出状态机，是由低(当前)向高(父状态)依次执行的，直到共同父状态为止。
        dispatchState = 1;
        // Each exit event gets the old state cut to that level. From 0x01020000 with mask
        // 0xFF000000, level starts at 0xFFFF0000, so 0x01020000 exits once and the loop stops at
        // 0xFF000000. Leaving state 0 sends no exits, because level and mask are then both 0.
        while (level != mask) {
            // Exit handlers receive the incoming value and object, so a level being left can see
            // what is being entered.
            onStateEvent(currState & level, sExitEvent, nextValue, nextObject);
            level <<= 8; // 向高(父状态)迭代。
        }

        // 更新状态！
        state = nextState;

        // 发送状态进入事件。注：进入状态机，是由共同父状态的下一级开始，向低(子状态)依次执行的。
        level = 0xFF000000 | (mask >>> 8);

        // level is the mask one byte deeper than the shared prefix: mask 0xFF000000 gives
        // 0xFFFF0000 and mask 0 gives 0xFF000000. Clearing the sign bit compares depths as
        // positive numbers, so nothing is entered when the new state is the shared parent itself
        // or 0, since nextMask is then 0.
        if ((level & 0x7FFFFFFF) <= (nextMask & 0x7FFFFFFF)) {
            while (true) {
                onStateEvent(nextState & level, sEnterEvent, nextValue, nextObject);

                if (level == nextMask)
                    break; // 已经处理到新状态的最低一级，退出。

                // Adds one more byte to the mask, so 0xFFFF0000 becomes 0xFFFFFF00.
                level |= level >>> 8; // 这儿是向低(子状态)迭代。
            }
        }

        // 提交切换过程中设置的新状态
        if (dispatchState == 2) {
            // The flag is reset before the recursive call so that call runs the switch instead of
            // being deferred again, and pendingObject is cleared so the field stops holding the
            // reference.
            dispatchState = 0;
            nextObject = pendingObject;
            pendingObject = null;
            setState(pendingState, pendingValue, nextObject);
            return;
        }

        dispatchState = 0;
    }

    /* 该状态机是否在激活中(当前状态的第一级为0x08时为激活状态)。 */
    public final boolean isActive(int active) {
        // levelMask(0x08000000) is 0xFF000000, so only the top byte of state is tested, and it
        // must equal 0x08 exactly.
        return (0x08000000 == (levelMask(0x08000000) & state));
    }

    /* 分发事件。 */
    public final int dispatchEvent(int event, int value) {
        return dispatchEvent(event, value, null);
    }

    /* 分发事件。 */
    public final int postEventValue(int event, Object value) {
        // This runs synchronously through dispatchEvent with value 0 and the object as the
        // payload; it does not use the Handler.
        return dispatchEvent(event, 0, value);
    }

    /* 分发事件。 */
    public int dispatchEvent(int event, int value, Object object) {
        int mask;
        int currState = state;
        // A handler that throws in the middle of a setState leaves the switch unfinished; the
        // catch puts dispatchState back so later setState calls are not deferred forever.
        byte dispatching = dispatchState;

        // The walk goes from the deepest level upward and stops when the masked state is 0, so
        // state 0 gets no events. For state 0x01020000 handlers see 0x01020000 and then
        // 0x01000000.
        for (mask = levelMask(currState); (currState & mask) != 0; mask <<= 8) {
            // 由最低一级(当前状态)向上发送事件，直到有一级处理了为止。
            int level = currState & mask;
            int result = 0;
            try {
                // When a handler throws, result stays 0 and the next level up is tried.
                result = onStateEvent(level, event, value, object);
            } catch (Exception e) {
                dispatchState = dispatching;
                log.warn("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", //
                        name, state & mask, event, value, e.getMessage());
            }
            if (result != 0) {
                return result;
            }
            // A handler that changed the state ends the walk with 1, because the remaining levels
            // belong to the old state.
            if (currState != state) {
                return 1;
            }
        }

        return 0;
    }

    /* 提交事件。 */
    public final boolean postEvent(int event, int value, Object object) {
        // The Handler is bound to the thread of the first caller that creates it, and every later
        // message is dispatched on that thread.
        ensureHandler();

        /* 利用Message异步触发事件。*/
        Message msg = handler.obtainMessage(event, value, 0, object);
        if (msg == null) {
            return false;
        } else {
            msg.sendToTarget();
            return true;
        }
    }

    /**
     * Unlike postEvent, this never creates the Handler; it returns false until one exists.
     */
    public final synchronized boolean post(Runnable r) {
        if (handler == null) {
            return false;
        } else {
            return handler.post(r);
        }
    }

    /* 发送第一个延迟子状态。 */
    public final void scheduleFirst(long delay) {
        postStateDelayed(sFirstState, delay);
    }

    /* 发送第二个延迟子状态。 */
    public final void scheduleSecond(long delay) {
        postStateDelayed(sSecondState, delay);
    }

    /* 发送第三个延迟子状态。 */
    public final void scheduleThird(long delay) {
        postStateDelayed(sThirdState, delay);
    }

    /* 发送第四个延迟子状态。 */
    public final void scheduleFourth(long delay) {
        postStateDelayed(sFourthState, delay);
    }

    /* 发送延迟子状态。 */
    private void postStateDelayed(int subState, long delay) {
        // Cancelling first keeps at most one queued message per sub-state id, so a new schedule
        // call restarts the delay.
        cancelStateDelayed(subState); // 先取消上一次的等待状态设置。

        ensureHandler();

        /* 利用Message延时触发事件。*/
        // When it fires, the sub-state id is dispatched as an event with value 0 and a null
        // object.
        handler.sendEmptyMessageDelayed(messageId(subState), delay);
    }

    /* 取消已经排列了的第一个状态。 */
    public final void cancelFirst() {
        cancelStateDelayed(sFirstState);
    }

    /* 取消已经排列了的第二个状态。 */
    public final void cancelSecond() {
        cancelStateDelayed(sSecondState);
    }

    /* 取消已经排列了的第三个状态。 */
    public final void cancelThird() {
        cancelStateDelayed(sThirdState);
    }

    /* 取消已经排列了的第四个状态。 */
    public final void cancelFourth() {
        cancelStateDelayed(sFourthState);
    }

    /* 取消已经排列了的延时状态。 */
    private void cancelStateDelayed(int subState) {
        if (handler == null)
            return;

        // Removes only queued messages whose what equals the sub-state id; a message already being
        // handled is not affected.
        handler.removeMessages(messageId(subState));
    }

    /* 第二个状态是否已经在排队中。 */
    public final boolean hasSecond() {
        return hasPendingState(sSecondState);
    }

    /* 第三个状态是否已经在排队中。 */
    public final boolean hasThird() {
        return hasPendingState(sThirdState);
    }

    /* 取得状态最低一级的掩码。 */
    private static int levelMask(int aState) {
        // 从低位向高位判断，如果最低字节有值，则返回0xffffffff;
        // 否则返回0xffffff00，依次递推。
        if ((aState & 0x000000ff) != 0)
            return 0xffffffff; // lowest
        // Returns the mask down to the deepest non-zero byte, so 0x01020000 gives 0xFFFF0000 and
        // 0x00000005 gives -1.
        if ((aState & 0x0000ff00) != 0)
            return 0xFFFFFF00;
        if ((aState & 0x00ff0000) != 0)
            return 0xFFFF0000;
        if ((aState & 0xFF000000) != 0)
            return 0xFF000000;

        // 没有掩码
        return 0;
    }

    /* 一个子状态是否已经在排队中。 */
    private boolean hasPendingState(int subState) {
        if (handler == null)
            return false;

        return handler.hasMessages(messageId(subState));
    }

    /* 子状态转消息ID。 */
    private static int messageId(int value) {
        // Values 0 to 9 are offset by sFirstState, and anything else, including the sub-state
        // constants, passes through unchanged. The message what is therefore the sub-state id that
        // the handler callback dispatches as the event.
        if ((value >= 0) && (value < 10)) {
            return sFirstState + value;
        } else {
            return value;
        }
    }

    /* 确认有当前线程的Handler。 */
    public final synchronized void ensureHandler() {
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message m) {
                    // 在Handler所在线程中分发事件。
                    dispatchEvent(m.what, m.arg1, m.obj);
                    return true;
                }
            });
        }
    }

    /* 进入事件ID。 */
    public static final int sEnterEvent = 0x7F0000F1;

    /* 退出事件ID。 */
    public static final int sExitEvent = 0x7F0000F2;

    /* 延迟子状态。 */
    public static final int sFirstState = 0x7F0000F3;
    public static final int sSecondState = 0x7F0000F4;
    public static final int sThirdState = 0x7F0000F5;
    public static final int sFourthState = 0x7F0000F6;

    /* 发送事件消息。 */
    public static final int sEventID = 0x00500000;

    /* 当前状态。每个字节表示一级状态，最高字节为第一级，向低字节依次为子状态。
     * 注：如果某一级没有分配子状态，则该级之后不能分配子状态。
     */
    private int state = 0;

    /* 自己用的一些标志。 */
    public int flags = 0;

    /* 状态切换中。 */
    private byte dispatchState = 0;
    /**
     * The pending fields are meaningful only while dispatchState is 2.
     */
    private int pendingState;
    private int pendingValue;
    private Object pendingObject;

    /* 名称，调试中出现，便于区别。 */
    private String name;

    /* 状态机需要使用Handler进行延时状态/事件触发。 */
    private Handler handler;

    private static Logger log = Logger.getLogger("MiniFsm");
    private static boolean debugEnabled = false;
}
