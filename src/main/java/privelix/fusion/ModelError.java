package privelix.fusion;

/** An error relating to the Fusion model. */
public class ModelError extends FusionRuntimeException {
    /**
     * Placeholder inner class with no members.
     */
    protected class UNIQUE_IDENT {
        public UNIQUE_IDENT() {}
    }

    public ModelError (String message) { super (message); }
}
