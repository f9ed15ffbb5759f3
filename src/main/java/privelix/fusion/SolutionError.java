/*
 * Checked exception for an invalid or undefined solution, with a default message.
 */
package privelix.fusion;

public class SolutionError extends FusionException
{
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public SolutionError(String msg) { super(msg); }
  public SolutionError()           { super("Solution is invalid or undefined"); }
}
