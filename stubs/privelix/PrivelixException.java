// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the base of the exceptions the optimizer raises.
package privelix;

/** Base class of everything the optimizer throws. */
public class PrivelixException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PrivelixException(String msg) {
        super(msg);
    }
}
