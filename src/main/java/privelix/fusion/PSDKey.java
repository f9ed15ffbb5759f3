/*
 * Lists the three keys a PSDDomain stores to tag its kind.
 */
package privelix.fusion;

public enum PSDKey { IsSymPSD, IsTrilPSD, IsLinPSD }
