package exceptions

/** Thrown by a branch that no value can reach. */
class UnexpectedBranchException : IllegalStateException("unexpected branch")
