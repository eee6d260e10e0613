/*
 * Exercises Util's file and url helpers in a fresh temporary folder for each test. The tests cover
 * writing a file and reading it back, the readable check on an existing and an absent path, and
 * rejection of a file in a folder that does not exist. They also cover the leading-slash rule for
 * absolute urls and closing that swallows an IOException or accepts null.
 */
package dk.caldato.jslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFileWritesContentThatIsReadable() throws IOException {
        File file = Util.createFile(new File(folder.getRoot(), "a.js"), "var a = 1;");
        assertEquals("var a = 1;", new String(Files.readAllBytes(file.toPath())));
        assertTrue(Util.isFileReadable(file.getPath()));
        // b.js is never created, so it must not count as readable.
        assertFalse(Util.isFileReadable(new File(folder.getRoot(), "b.js").getPath()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void createFileInMissingFolderThrows() {
        Util.createFile(new File(folder.getRoot(), "missing/a.js"), "x");
    }

    @Test
    public void onlyLeadingSlashIsAbsolute() {
        // An empty url has no leading slash and so is relative.
        assertFalse(Util.isUrlAbsolute(""));
        assertFalse(Util.isUrlAbsolute("lib"));
        assertTrue(Util.isUrlAbsolute("/lib"));
    }

    @Test
    public void closeIgnoresIOException() {
        Util.closeIgnoringException(() -> { throw new IOException("close failed"); });
        // A null closeable must pass without throwing.
        Util.closeIgnoringException(null);
    }
}
