package io.gallero.sdk.util.log

/**
 * Interface for logging classes.
 */
interface Logger {

    /**
     * Log a message at the debug priority.
     */
    fun d(tag: String?, message: String?)

    /**
     * Log a message at the warning priority.
     */
    fun w(tag: String?, message: String?)

    /**
     * Log a message at the error priority.
     */
    fun e(tag: String?, message: String?)

    /**
     * Log a message at the info priority.
     */
    fun i(tag: String?, message: String?)

    /**
     * Log an exception at the error priority.
     */
    fun logException(e: Throwable?)

    /**
     * Log a method name.
     */
    fun logMethod()

    /**
     * The five levels which are defined for a [Logger].
     */
    enum class Level(val label: String) {
        // Declaration order sets each level's ordinal and compareTo result, so reordering entries
        // changes how levels compare.
        Verbose("V"),

        Debug("D"),

        Information("I"),

        Warning("W"),

        Error("E");

        // Prints the one-letter label, so Warning interpolates as "W", not "Warning".
        override fun toString(): String {
            return label
        }
    }
}
