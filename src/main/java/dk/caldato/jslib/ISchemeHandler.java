package dk.caldato.jslib;

import java.io.IOException;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * A handler that finds and loads js modules for the url schemes it serves.
 */
public interface ISchemeHandler {

    List<String> schemes();

    /**
     * Callers treat an empty scheme in the returned url as "module not found".
     */
    SchemeURI lookup(SchemeURI baseurl, String module);

    /**
     * The module's definitions end up in scope.
     */
    void load(SchemeURI url, Context context, ScriptableObject scope)
            throws RhinoException, IOException;
}
