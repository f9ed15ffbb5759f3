/*
 * Runtime error that carries a message about an invalid set definition.
 */
package privelix.fusion;

public class SetDefinitionError extends FusionRuntimeException
{
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public SetDefinitionError(String msg) { super(msg); }
}
