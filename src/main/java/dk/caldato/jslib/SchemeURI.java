package dk.caldato.jslib;

/**
 * A url of the form "scheme:path"; the path is everything after the first colon and may be
 * relative or absolute. The url made without arguments is the invalid one: empty scheme and path.
 */
public class SchemeURI {
    private final String scheme;
    private final String path;

    public SchemeURI() {
        this.scheme = "";
        this.path = "";
    }

    public SchemeURI(String url) {
        // The url splits at the first colon only. For example, "svndbc:/a:b" gives scheme "svndbc"
        // and path "/a:b".
        int colon = url.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("No scheme in url: " + url);
        }
        this.scheme = url.substring(0, colon);
        this.path = url.substring(colon + 1);
    }

    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // An empty scheme prints as "" rather than ":path". This holds both for the invalid url
        // and for a parsed one like ":x".
        return scheme.isEmpty() ? "" : scheme + ":" + path;
    }
}
