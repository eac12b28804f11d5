package solver;

/**
 * A row of the solver: the variable it defines and the variables it holds with their values.
 */
public class ArrayRow {
    SolverVariable variable;
    public RowVariables variables;

    /**
     * How a row keeps its variables, as ArrayLinkedVariables does.
     */
    public interface RowVariables {
        float updateFromRow(ArrayRow row, boolean mightExist);

        void put(SolverVariable variable, float value);

        int size();

        void clear();

        float valueAt(int index);

        float get(SolverVariable variable);

        float remove(SolverVariable variable, boolean removeFromRow);

        boolean contains(SolverVariable variable);

        void negate();

        void divide(float value);

        void addValue(SolverVariable variable, float value, boolean mightExist);

        SolverVariable getVariable(int index);
    }
}
