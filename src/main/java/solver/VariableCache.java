package solver;

/**
 * The solver's variables by id, where a row looks up the variables it holds.
 */
public class VariableCache {
    SolverVariable[] indexedVariables = new SolverVariable[32];
}
