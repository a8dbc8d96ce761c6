// Stand-in for Sable's client view of a sub-level: the pose interpolated for a frame.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface ClientSubLevelAccess {
    Pose3dc renderPose(float partialTick);
}
