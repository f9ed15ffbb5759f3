// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the receiver of log output.
package privelix;

/** Receives log text; each call gets one or more complete lines. */
public interface Stream {
    void stream(String msg);
}
