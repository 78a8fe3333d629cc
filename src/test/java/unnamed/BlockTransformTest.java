/*
 * Pins the effect of one transform call on CipherState for each of four transform classes. A state
 * is seeded with values that depend only on each field's place, a transform runs once on two fresh
 * 16-byte buffers, and the state's long fields are hashed into one number. That number is compared
 * with a fixed expected value, so any change in how a transform writes the state changes the
 * digest and fails the test.
 */
package unnamed;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;

public class BlockTransformTest {
    /**
     * Sorted by name because getDeclaredFields returns fields in no set order, and both the
     * seeding and the digest depend on that order.
     */
    private static final Field[] WORDS = CipherState.class.getDeclaredFields();

    static {
        Arrays.sort(WORDS, Comparator.comparing(Field::getName));
    }

    /** A state whose every word is a different mix of its place. */
    private static CipherState seeded() throws Exception {
        CipherState state = new CipherState();
        for (int i = 0; i < WORDS.length; i++) {
            // Each value is mixed from the field's index plus one, so it repeats from run to run.
            long z = (i + 1) * 0x9E3779B97F4A7C15L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            WORDS[i].setLong(state, z ^ (z >>> 27));
        }
        return state;
    }

    private static long digest(CipherState state) throws Exception {
        long h = 0;
        for (Field word : WORDS) {
            // A polynomial hash over the fields in name order; long multiplication and addition
            // wrap on overflow.
            h = h * 31 + word.getLong(state);
        }
        return h;
    }

    private static long afterOneStep(BlockTransform step, CipherState state) throws Exception {
        // The buffers are thrown away; only the state is compared.
        step.transform(new byte[16], new byte[16]);
        return digest(state);
    }

    @Test
    public void eachTransformChangesTheStateInPlaceAsItsNetworkSays() throws Exception {
        CipherState state = seeded();
        assertEquals(896697844404723832L, afterOneStep(new BitsliceSbox(state), state));
        state = seeded();
        assertEquals(732236773937686641L, afterOneStep(new BitsliceSbox2(state), state));
        state = seeded();
        assertEquals(-5015615037885100393L, afterOneStep(new StateMixer(state), state));
        state = seeded();
        // y and bP are read before the step for the check after it.
        long y = state.y;
        long bP = state.bP;
        assertEquals(283322739454129297L, afterOneStep(new StateRound(state), state));
        // StateRound writes bP once, from y and bP, before it writes either of them.
        assertEquals(y ^ bP, state.bP);
    }
}
