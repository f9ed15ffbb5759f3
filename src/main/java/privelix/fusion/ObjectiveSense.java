/*
 * Lists the two directions in which an objective is optimized.
 */
package privelix.fusion;

public enum ObjectiveSense { Minimize, Maximize }
