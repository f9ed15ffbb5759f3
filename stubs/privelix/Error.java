// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the error raised on bad input or a failed operation.
package privelix;

/** Raised when a call gets bad input (such as an index out of range) or an operation fails. */
public class Error extends PrivelixException {
    private static final long serialVersionUID = 1L;

    public Error(String msg) {
        super(msg);
    }
}
