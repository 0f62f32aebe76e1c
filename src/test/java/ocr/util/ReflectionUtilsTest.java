/*
 * Tests ReflectionUtils. A proxy made by newProxy with delegatingHandler forwards each interface
 * call to its target. isFeatureEnabled decides whether a name marked ":dev" counts by the build
 * type.
 */
package ocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReflectionUtilsTest {

    @Test
    public void proxyForwardsCallsToTargetAndRethrowsItsException() throws Exception {
        Function<String, Integer> target = String::length;
        @SuppressWarnings("unchecked")
        Function<String, Integer> proxy =
                ReflectionUtils.newProxy(Function.class, ReflectionUtils.delegatingHandler(target));
        // String::length of "hello" is 5, so the call reached the target.
        assertEquals(Integer.valueOf(5), proxy.apply("hello"));

        Callable<String> failing = () -> { throw new IllegalStateException("boom"); };
        @SuppressWarnings("unchecked")
        Callable<String> failingProxy =
                ReflectionUtils.newProxy(Callable.class, ReflectionUtils.delegatingHandler(failing));
        try {
            failingProxy.call();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        // A null target gives no proxy at all.
        assertNull(ReflectionUtils.newProxy(Runnable.class, ReflectionUtils.delegatingHandler(null)));
    }

    @Test
    public void devFeatureCountsOnlyOnDebugBuilds() {
        // ShadowBuild sets Build.TYPE. On "user" a plain name counts and a ":dev" one does not; on
        // "userdebug" the ":dev" one counts.
        ShadowBuild.setType("user");
        assertTrue(ReflectionUtils.isFeatureEnabled(Arrays.asList("scan"), "scan"));
        assertFalse(ReflectionUtils.isFeatureEnabled(Arrays.asList("scan:dev"), "scan"));
        ShadowBuild.setType("userdebug");
        assertTrue(ReflectionUtils.isFeatureEnabled(Arrays.asList("scan:dev"), "scan"));
    }
}
