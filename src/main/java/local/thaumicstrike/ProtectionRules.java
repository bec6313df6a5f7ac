/*
 * Decides if terrain damage may hit a block: it must be non-air, have hardness of zero or more,
 * not be excluded, and not be a skipped block entity.
 */
package local.thaumicstrike;

/** Pure policy gate for terrain damage. */
public final class ProtectionRules {
    private ProtectionRules() {
    }

    public static boolean block(boolean air, float hardness, boolean blockEntity,
                                boolean skipBlockEntities, boolean excluded) {
        return !air && hardness >= 0.0f && (!blockEntity || !skipBlockEntities)
                && !excluded;
    }
}
