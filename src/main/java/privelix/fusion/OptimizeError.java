package privelix.fusion;

/** Error occurred during optimization.
  */
@SuppressWarnings("serial")
public class OptimizeError extends FusionRuntimeException
{
    /** The constructor.
      @param s   Message to be included in the exception.
      */
    public OptimizeError(String s)
    { super(s); }

    /**
     * Marker type with no members; nothing in this class reads it.
     */
    protected class UNIQUE_IDENT
    {
        public UNIQUE_IDENT() {}
    }
}
