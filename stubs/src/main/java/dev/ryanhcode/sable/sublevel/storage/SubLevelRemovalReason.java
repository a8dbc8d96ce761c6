// Stand-in for Sable's reason a sub-level leaves its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
