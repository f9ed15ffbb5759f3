// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the warning type of the optimizer interface.
package privelix;

/** A condition worth reporting that does not invalidate the result. */
public class Warning extends PrivelixException {
    private static final long serialVersionUID = 1L;

    public Warning(String msg) {
        super(msg);
    }
}
