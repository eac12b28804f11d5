package solver;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of the solver, found by its id in the VariableCache; it knows the rows that hold it.
 */
public class SolverVariable {
    public int id;
    public int usageInRowCount;
    final List<ArrayRow> rows = new ArrayList<>();

    public final void addToRow(ArrayRow row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(ArrayRow row) {
        rows.remove(row);
    }
}
