/*
 * Builds one svndbc handler from the repository url and basepath, resolves each module named after
 * the expression against the base url, and loads every module it finds into a single Rhino scope.
 * It then evaluates the expression in that scope. A module whose lookup gives an empty scheme is
 * reported as not found and skipped.
 */
import dk.caldato.jslib.SchemeURI;
import dk.caldato.jslib.SvnDBCSchemeHandler;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Plays the library's caller: looks up and loads modules into one Rhino scope, then evaluates an
 * expression there. Arguments: REPOSITORY-URL BASEPATH BASE-URL-PATH EXPRESSION MODULE...
 */
public class Example {
    public static void main(String[] args) throws Exception {
        SvnDBCSchemeHandler handler = new SvnDBCSchemeHandler(args[0], args[1]);
        SchemeURI baseurl = new SchemeURI("svndbc:" + args[2]);
        // Context.enter is paired with Context.exit in the finally block, so the thread's context
        // is released even when a load or the evaluation throws.
        Context context = Context.enter();
        try {
            ScriptableObject scope = context.initStandardObjects();
            // Module names start at args[4] because args[3] holds the expression.
            for (int i = 4; i < args.length; i++) {
                SchemeURI url = handler.lookup(baseurl, args[i]);
                if (url.getScheme().isEmpty()) {
                    System.out.println(args[i] + ": not found");
                } else {
                    System.out.println(args[i] + ": " + url);
                    handler.load(url, context, scope);
                }
            }
            // The expression runs only after every load, so it can call what the modules defined.
            Object value = context.evaluateString(scope, args[3], "expression", 1, null);
            System.out.println(args[3] + " = " + Context.toString(value));
        } finally {
            Context.exit();
        }
    }
}
