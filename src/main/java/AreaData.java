/**
 * Per-map data read from /l: which string table holds each map's loading tips.
 */
public final class AreaData {

    /**
     * Indexed by map; each value is a string table index, 16 for every map from GenData.
     */
    static byte[] tipTables;
}
