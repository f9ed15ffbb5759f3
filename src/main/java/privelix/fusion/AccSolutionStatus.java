package privelix.fusion;

/**
 * Which solution statuses a model accepts when a solution is read (SolutionStruct.isPrimalAcceptable).
 */
public enum AccSolutionStatus { Anything, Optimal, NearOptimal, Feasible, Certificate }
