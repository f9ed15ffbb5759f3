/*
 * Exception type whose constructor only forwards its message to FusionRuntimeException.
 */
package privelix.fusion;

public class NameError extends FusionRuntimeException {
    protected class UNIQUE_IDENT {
        public UNIQUE_IDENT() {}
    }

    public NameError (String message) { super (message); }
}
