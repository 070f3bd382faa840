package daemon;

/**
 * Whether a symbols path exists, as the web site reads it in JSON.
 */
public class PathExistsResult {
    /**
     * Gson writes these field names as the JSON keys, so renaming a field changes what the site
     * reads.
     */
    private final String path;
    private final boolean exists;

    public PathExistsResult(String path, boolean exists) {
        this.path = path;
        this.exists = exists;
    }
}
