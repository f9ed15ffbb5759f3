package privelix.fusion;

/**
 * Which solution to read: Default takes the integer solution if defined, else the basic, else the
 * interior one.
 */
public enum SolutionType { Default, Interior, Basic, Integer }
