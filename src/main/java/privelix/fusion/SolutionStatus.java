/*
 * Status of a solution: unset, unknown, or a degree of optimality, feasibility or certificate.
 */
package privelix.fusion;

public enum SolutionStatus
{
  Undefined,
  Unknown,
  Optimal,
  NearOptimal,
  Feasible,
  NearFeasible,
  Certificate,
  NearCertificate;
}
