/**
 * Resource name prefixes of the race data, followed by a decimal number: [0] a map's track, [1] a
 * strip model.
 */
public final class ResourcePaths {

    /**
     * Example: paths[1] + 3 names the resource "/m3".
     */
    static final String[] paths = {"/t", "/m"};
}
