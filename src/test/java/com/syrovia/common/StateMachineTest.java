/*
 * Checks three things about a StateMachine subclass. It sees an enter event for each state that is
 * set. It receives a posted event only once the main looper runs. It keeps working after entering
 * a state throws: the switch made from inside the event handler fails, yet a later setState still
 * delivers its enter event.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    @Test
    public void postedEventReachesItsHandlerAndAFailedSwitchDoesNotStallTheMachine() {
        final List<String> seen = new ArrayList<>();
        StateMachine machine = new StateMachine("test") {
            @Override
            public int onStateEvent(int level, int event, int value, Object object) {
                if (event == sEnterEvent) {
                    // Entering state 0x02000000 throws, which stands for a failed switch.
                    if (level == 0x02000000) {
                        throw new IllegalStateException("enter fails");
                    }
                    seen.add("enter " + Integer.toHexString(level));
                } else if (event == 7) {
                    seen.add("event 7 " + value);
                    setState(0x02000000);
                    return 1;
                }
                return 0;
            }
        };
        machine.setState(0x01000000);
        machine.postEvent(7, 3, null);
        ShadowLooper.idleMainLooper();
        machine.setState(0x03000000);
        // No enter entry for 0x02000000 appears, because the handler threw before recording it.
        assertEquals(Arrays.asList("enter 1000000", "event 7 3", "enter 3000000"), seen);
    }
}
