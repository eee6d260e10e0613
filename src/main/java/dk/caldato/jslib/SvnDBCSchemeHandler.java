/*
 * Finds module scripts in an SVN repository and evaluates them into a Rhino scope. lookup turns a
 * module name into a path, fetches that file through a new anonymous repository session and
 * returns a scheme URI only when the content is non-empty. The public load resolves the URI's path
 * the same way, fetches the file again and passes the bytes to the private load, which evaluates
 * them as UTF-8. Each fetch builds its own repository object, and getFile closes that session
 * afterwards. Every fetch uses the revision given at construction.
 */
package dk.caldato.jslib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Scheme handler class to load js ressources from
 * an SVN Repository
 * 
 */
public class SvnDBCSchemeHandler implements ISchemeHandler {

    static XLogger logger = XLoggerFactory.getXLogger(SvnDBCSchemeHandler.class);
    /**
     * The only entry in supportedSchemes, the prefix of URIs returned by lookup, and the one
     * scheme the public load accepts.
     */
    private static String scheme = "svndbc";
    private ArrayList<String> supportedSchemes;
    private String repository;
    private String basepath;
    /**
     * Passed unchanged to every repos.getFile call; SVNKit treats a negative value as the latest
     * revision.
     */
    private long revision;

    public SvnDBCSchemeHandler(String repository, String basepath) {
        // -1 means every fetch reads the latest revision.
        this(repository, basepath, -1);
    }

    public SvnDBCSchemeHandler(String repository, String basepath, long revision) {
        logger.entry(basepath);
        try {
            this.repository = repository;
            this.basepath = basepath;
            this.revision = revision;

            // Built once per instance; schemes() hands out a read-only view of it.
            this.supportedSchemes = new ArrayList<String>();
            this.supportedSchemes.add(scheme);
        } finally {
            logger.exit();
        }
    }

    public List<String> schemes() {
        logger.entry();
        try {
            return Collections.unmodifiableList(this.supportedSchemes);
        } finally {
            logger.exit();
        }
    }

    private static String moduleToFilename(String module) {
        // For example, module "lib/str" becomes "lib/str.use.js".
        return module + ".use.js";
    }

    public SchemeURI lookup(SchemeURI baseurl, String module) {
        logger.entry(baseurl, module);
        try {
            String filepath = baseurl.getPath();
            filepath = getFilepath(filepath);

            // Attach file name to url
            String filename = String.format("%s/%s", filepath, moduleToFilename(module));
            // Worked case: basepath "js" and an empty path give "/js/" from getFilepath, so the
            // format yields "/js//x.use.js" and this collapses it to "/js/x.use.js".
            filename = filename.replaceAll("//", "/");

            logger.debug("file name: " + filename);

            // Credentials are fixed, and a fresh repository object is created on each lookup.
            SVNRepository repos = getRepository("anonymous", "anonymous");
            ByteArrayOutputStream stream = getFile(filename, repos);

            int size = stream == null ? 0 : stream.size();
            SchemeURI url = null;
            // A failed fetch (no stream) and an existing empty file both count as not found, and
            // an empty SchemeURI is returned.
            if (size > 0) {
                // Return valid url
                url = new SchemeURI(scheme + ":" + filename);
            } else {
                logger.debug("Cannot read file: " + filename);
                // Return invalid url
                url = new SchemeURI();
            }

            String logMsg = String.format("Returning url: %s", url);
            logger.debug(logMsg);
            return url;
        } finally {
            logger.exit();
        }
    }

    /**
     * Only a leading '/' counts as absolute, so an empty path is relative; for example, basepath
     * "lib" and path "a/b" give "/lib/a/b".
     */
    private String getFilepath(String filepath) {
        if (!Util.isUrlAbsolute(filepath)) {
            filepath = String.format("/%s/%s", this.basepath, filepath);
            logger.debug("Relative: " + filepath);
        }
        else {
            logger.debug("Absolute: " + filepath);
        }
        return filepath;
    }

    /**
     * SVN errors are logged, not thrown; callers then get null instead of a stream. The repository
     * session is closed once the file is fetched.
     */
    private ByteArrayOutputStream getFile(String filename, SVNRepository repos) {
        SVNProperties fileProperties = new SVNProperties();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // The file contents are written into stream, and the returned number is the revision
            // actually read, which is only logged.
            long fileRevision = repos.getFile(filename, this.revision, fileProperties, stream);
            String logMsg = String.format("Revision number of file retrieved: %s", fileRevision);
            logger.debug(logMsg);
        } catch (SVNException e) {
            String errMsg = String.format("Cannot retrieve file '%s'. Error: %s", filename, e.getMessage());
            logger.error(errMsg);
            return null;
        } finally {
            // Runs on success and on failure, so the repository object cannot serve a second
            // fetch.
            repos.closeSession();
        }
        return stream;
    }

    /**
     * Throws an IllegalArgumentException when the url cannot be parsed or the repository cannot be
     * created.
     */
    private SVNRepository getRepository(String user, String password) {
        // Registers http/https support with SVNKit so that create can open DAV URLs; it is
        // repeated on every call.
        DAVRepositoryFactory.setup();
        String url = this.repository;
        logger.info(String.format("Creating SVNRepository object: '%s'", url));
        SVNRepository repos = null;
        try {
            repos = SVNRepositoryFactory.create(SVNURL.parseURIDecoded(url));
            // The user name and password are applied to every request on this repository object.
            ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(user, password);
            repos.setAuthenticationManager(authManager);
        } catch (SVNException e) {
            String errMsg = String.format("Cannot create repository object using url '%s'. Error: %s", url, e.getMessage());
            logger.error(errMsg);
            throw new IllegalArgumentException(errMsg, e);
        }
        return repos;
    }

    private void load(ByteArrayOutputStream stream, String filename,
            Context context, ScriptableObject scope) throws RhinoException, IOException {

        logger.entry(stream, context, scope);

        // Times setup and evaluation separately; the report is logged in the finally block even if
        // evaluation throws.
        Profiler profiler = new Profiler("SvnDBCSchemeHandler.load: " + filename);
        profiler.setLogger(logger);

        profiler.start("Setting up");

        // Reads a copy of the buffer's bytes, so later writes to stream do not affect this reader.
        InputStreamReader inFile = new InputStreamReader(
                new ByteArrayInputStream(stream.toByteArray()), StandardCharsets.UTF_8);
        try {
            logger.debug("load file:" + filename);
            profiler.start("Evaluating file");

            // Line numbering starts at 1 so script errors point at the right line of the fetched
            // file; the file is read as UTF-8.
            context.evaluateReader(scope, inFile, filename, 1, null);
        } finally {
            Util.closeIgnoringException(inFile);
            profiler.stop().log();
            logger.exit();
        }
    }

    public void load(SchemeURI url, Context context, ScriptableObject scope)
            throws RhinoException, IOException {

        logger.entry(url, context, scope);

        try {
            // Any other scheme is rejected before a repository is contacted.
            if (!url.getScheme().equals(SvnDBCSchemeHandler.scheme)) {
                throw new IllegalArgumentException("Illegal scheme : " + url.getScheme());
            }

            String filepath = url.getPath();
            // No module file name is appended here, so the URI's path must already name the
            // .use.js file.
            filepath = getFilepath(filepath);
            String filename = filepath.replaceAll("//", "/");

            SVNRepository repos = getRepository("anonymous", "anonymous");
            ByteArrayOutputStream stream = getFile(filename, repos);
            // A failed fetch is an IOException here, while lookup reports the same case as an
            // empty SchemeURI; an existing empty file passes this check and is evaluated.
            if (stream == null) {
                throw new IOException("Cannot retrieve file: " + filename);
            }

            load(stream, filename, context, scope);

        } finally {
            logger.exit();
        }
    }
}
