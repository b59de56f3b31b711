/*
 * Checks the SLF4J binding through Robolectric's captured Android log: the logger's name becomes
 * the tag and each level maps to its Android priority. The second test checks that LoggerFactory
 * hands out LoggerAdapter instances.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void slf4jCallsReachTheAndroidLogUnderTheLoggersName() {
        // Three arguments for two placeholders: the trailing exception fills no slot but is
        // appended after a newline with its type and message.
        LoggerFactory.getLogger("door").warn("lock {} refused {}", 7, "key", new IllegalStateException("boom"));
        // With no arguments the braces stay literal in the message.
        LoggerFactory.getLogger("door").debug("plain {}");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("door");
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.startsWith("lock 7 refused key\njava.lang.IllegalStateException: boom"));
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals("plain {}", logs.get(1).msg);
    }

    @Test
    public void delegatingLoggerAnswersLevelChecksFromTheAdapter() {
        assertTrue(LoggerFactory.getLogger(LoggingTest.class) instanceof LoggerAdapter);
        assertTrue(new DelegatingLogger<>(LoggingTest.class, null).isTraceEnabled());
    }
}
