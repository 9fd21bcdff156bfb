/**
 * A piece of a track; the race screen keeps a slot for the list of them.
 */
public final class TrackPart {
}
