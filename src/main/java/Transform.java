/**
 * Holds one array of twelve ints, created with each instance.
 */
public final class Transform {

    int[] values = new int[12];
}
