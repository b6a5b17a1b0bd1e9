/*
 * Enumerates the three publication choices available to a caller.
 */
package capture;

public enum PublishMode {
    IGNORE,
    PUBLISH_READY,
    PUBLISH_INVALIDATION
}
