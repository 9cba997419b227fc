/**
 * Shared boolean flags.
 */
interface ConstantFlags {
    /**
     * Interface fields are implicitly public static final constants.
     */
    boolean disabledFlag = false;
    boolean enabledFlag = true;
}
