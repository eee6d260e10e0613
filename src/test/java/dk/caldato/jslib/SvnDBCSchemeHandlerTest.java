/*
 * Checks the svndbc handler against a live repository named by SVN_REPOSITORY. Lookup resolves a
 * module name against a relative or absolute base url. Load evaluates the found file into the
 * test's Rhino scope. A handler built with a revision sees only that revision, while one built
 * without a revision sees the newest. Each test enters its own Context in enter and leaves it in
 * exit.
 */
package dk.caldato.jslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs against the repository that scripts/svn-server.sh serves from src/test/svn: revision 1 is
 * r1, revision 2 changes hello and adds later.
 */
public class SvnDBCSchemeHandlerTest {
    /**
     * This is null when the variable is unset; enter then fails every test with a hint instead of
     * handing null to the handler.
     */
    private final String repository = System.getenv("SVN_REPOSITORY");
    private final SchemeURI lib = new SchemeURI("svndbc:lib");
    private Context context;
    private ScriptableObject scope;

    @Before
    public void enter() {
        context = Context.enter();
        scope = context.initStandardObjects();
        // The check comes after Context.enter, but exit still runs after a failed @Before, so the
        // enter and exit calls stay paired.
        assertNotNull("SVN_REPOSITORY is not set: run under scripts/svn-server.sh", repository);
    }

    @After
    public void exit() {
        Context.exit();
    }

    private String eval(String expression) {
        // Context.toString turns the script result into its JavaScript string form, so results
        // compare as plain strings.
        return Context.toString(context.evaluateString(scope, expression, "test", 1, null));
    }

    @Test
    public void lookupFindsModuleUnderBasepathAndLoadEvaluatesIt() throws Exception {
        SvnDBCSchemeHandler handler = new SvnDBCSchemeHandler(repository, "js", 1);
        SchemeURI url = handler.lookup(lib, "hello");
        // The base path "lib" is relative, so the basepath "js" is put in front: "js" + "lib" +
        // "hello" gives "/js/lib/hello.use.js".
        assertEquals("svndbc:/js/lib/hello.use.js", url.toString());
        handler.load(url, context, scope);
        assertEquals("hello x", eval("hello('x')"));
    }

    @Test
    public void absoluteBaseUrlIsKept() {
        SvnDBCSchemeHandler handler = new SvnDBCSchemeHandler(repository, "js");
        // An absolute base such as "/lib" is used as it stands, with no "js" prefix.
        assertEquals("svndbc:/lib/abs.use.js", handler.lookup(new SchemeURI("svndbc:/lib"), "abs").toString());
    }

    @Test
    public void missingModuleGivesEmptyUrl() {
        SchemeURI url = new SvnDBCSchemeHandler(repository, "js").lookup(lib, "missing");
        assertEquals("", url.getScheme());
        assertEquals("", url.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void loadRefusesOtherScheme() throws Exception {
        new SvnDBCSchemeHandler(repository, "js").load(new SchemeURI("file:/js/lib/hello.use.js"), context, scope);
    }

    @Test(expected = IOException.class)
    public void loadFailsWhenFileCannotBeFetched() throws Exception {
        new SvnDBCSchemeHandler(repository, "js").load(new SchemeURI("svndbc:/js/lib/missing.use.js"), context, scope);
    }

    @Test
    public void handlerReadsItsRevisionOrTheNewest() throws Exception {
        // The module later exists only from revision 2, so a handler pinned to revision 1 returns
        // the invalid empty url.
        assertEquals("", new SvnDBCSchemeHandler(repository, "js", 1).lookup(lib, "later").toString());
        SvnDBCSchemeHandler newest = new SvnDBCSchemeHandler(repository, "js");
        assertEquals("svndbc:/js/lib/later.use.js", newest.lookup(lib, "later").toString());
        newest.load(newest.lookup(lib, "hello"), context, scope);
        // Revision 2 changed hello, so the newest copy yields "hi x" where revision 1 gave "hello
        // x".
        assertEquals("hi x", eval("hello('x')"));
    }

    @Test
    public void servesSvndbc() {
        assertEquals(Collections.singletonList("svndbc"), new SvnDBCSchemeHandler(repository, "js").schemes());
    }
}
