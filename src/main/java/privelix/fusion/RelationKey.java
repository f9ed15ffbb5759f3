package privelix.fusion;

/**
 * The relation a Domain states: a linear bound, no bound, or membership of a quadratic cone.
 */
public enum RelationKey { EqualsTo, LessThan, GreaterThan, IsFree, InQCone, InRotatedQCone }
