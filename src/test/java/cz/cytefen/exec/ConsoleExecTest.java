package cz.cytefen.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConsoleExecTest {
    @Test
    void stdoutLinesComeInOrder() throws IOException {
        assertEquals(List.of("one", "two"), ConsoleExec.execute(null, false, List.of("sh", "-c", "echo one; echo two")));
        List<String> consumed = new ArrayList<>();
        ConsoleExec.execute(StandardCharsets.UTF_8, false, consumed::add, "sh", "-c", "echo one; echo two");
        assertEquals(List.of("one", "two"), consumed);
    }

    @Test
    void stderrSeparateOrRedirected() throws IOException {
        String script = "echo out; echo err >&2";
        assertEquals(List.of("out"), ConsoleExec.execute(null, false, "sh", "-c", script));
        assertEquals(List.of("out", "err"), ConsoleExec.execute(null, true, "sh", "-c", script));
    }

    @Test
    void failures() {
        IOException exit = assertThrows(IOException.class,
                () -> ConsoleExec.execute(null, false, "sh", "-c", "echo last words >&2; exit 3"));
        assertTrue(exit.getMessage().startsWith("Command exited with code 3"), exit.getMessage());
        assertTrue(exit.getMessage().contains("last words"), exit.getMessage());

        IOException timeout = assertThrows(IOException.class,
                () -> ConsoleExec.execute(null, false, Duration.ofMillis(200), "sh", "-c", "sleep 5"));
        assertEquals("Command timed out after PT0.2S", timeout.getMessage());

        // A command that cannot start would give an IOException, so the refusal comes first.
        assertThrows(IllegalArgumentException.class,
                () -> ConsoleExec.execute(null, false, Duration.ZERO, "no-such-command-here"));
    }

    @Test
    void dosCmdRunsThroughTheInterpreter() throws IOException {
        assertEquals(List.of("one", "two"), ConsoleExec.executeDosCmd("echo", "one", "&&", "echo", "two"));
        assertThrows(IOException.class, () -> ConsoleExec.executeDosCmd("exit", "2"));
    }

    @Test
    void getCharset() {
        assertEquals(StandardCharsets.UTF_8, ConsoleExec.getCharset("UTF-8"));
        assertNull(ConsoleExec.getCharset("no-such-charset"));
        assertNull(ConsoleExec.getCharset(null));
    }

    @Test
    void detectFullPath() {
        String osName = System.getProperty("os.name");
        assertEquals("sh", ConsoleExec.detectFullPath("sh"));
        try {
            System.setProperty("os.name", "Windows 11");
            assertEquals("/bin/sh", ConsoleExec.detectFullPath("/bin/sh"));
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
