package org.renvivel.util.configuration;

/**
 * A meta-configuration that cannot be found in the class path or that cannot be read.
 */
public class MetaConfigurationError extends Exception {

    /**
     * Exceptions are serializable, so the version id is fixed to keep the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public MetaConfigurationError(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, for a meta-configuration that was found but could not be read.
     */
    public MetaConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
}
