/*
 * Exercises ArrayLinkedVariables, which holds a row's coefficients ordered by variable id. It
 * covers insertion, accumulation down to zero, removal, growth and substitution of a defining row.
 * variable() registers each variable in the shared VariableCache under its id.
 */
package solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayLinkedVariablesTest {
    private final VariableCache cache = new VariableCache();
    private final ArrayRow row = new ArrayRow();
    private final ArrayLinkedVariables variables = new ArrayLinkedVariables(row, cache);

    private SolverVariable variable(int id) {
        SolverVariable v = new SolverVariable();
        v.id = id;
        cache.indexedVariables[id] = v;
        return v;
    }

    @Test
    public void putAddAndRemoveKeepTheRowSortedById() {
        SolverVariable a = variable(5);
        SolverVariable b = variable(2);
        SolverVariable c = variable(9);
        variables.put(a, 1f);
        variables.put(b, 2f);
        variables.put(c, 3f);
        // Inserted as ids 5, 2, 9, the entries read back as 2, 5, 9, so index 2 holds 9's value 3.
        assertSame(b, variables.getVariable(0));
        assertSame(a, variables.getVariable(1));
        assertEquals(3f, variables.valueAt(2), 0f);

        variables.addValue(a, 0.5f, true);
        assertEquals(1.5f, variables.get(a), 0f);
        // A sum within epsilon of zero drops the entry and the row from the variable.
        variables.addValue(a, -1.4995f, true);
        // 1.5 plus -1.4995 leaves 0.0005, which counts as zero, so x's usage count returns to 0.
        assertFalse(variables.contains(a));
        assertFalse(a.rows.contains(row));
        assertEquals(0, a.usageInRowCount);

        // remove returns the coefficient the entry held.
        assertEquals(2f, variables.remove(b, true), 0f);
        assertEquals(1, variables.size());
        assertSame(c, variables.getVariable(0));
    }

    @Test
    public void growsPastEightEntriesAndReusesFreedSlots() {
        // Ten entries, ids 20 down to 11, so each insert lands before all existing ones.
        for (int id = 20; id > 10; id--) {
            variables.put(variable(id), id);
        }
        variables.remove(cache.indexedVariables[15], true);
        variables.put(variable(3), 3f);
        assertEquals(10, variables.size());
        int previous = -1;
        for (int i = 0; i < variables.size(); i++) {
            SolverVariable v = variables.getVariable(i);
            assertTrue(v.id > previous);
            // Each value equals its id, so a mismatch shows a value moved without its variable.
            assertEquals(v.id, variables.valueAt(i), 0f);
            previous = v.id;
        }
    }

    @Test
    public void updateFromRowSubstitutesTheRowsDefinition() {
        SolverVariable x = variable(1);
        SolverVariable y = variable(2);
        SolverVariable z = variable(3);
        variables.put(x, 2f);
        variables.put(y, 1f);
        // x = 3y + 4z
        ArrayRow definition = new ArrayRow();
        definition.variable = x;
        definition.variables = new ArrayLinkedVariables(definition, cache);
        definition.variables.put(y, 3f);
        definition.variables.put(z, 4f);

        // With x = 3y + 4z: y becomes 1 + 2·3 = 7, z becomes 2·4 = 8, x is removed, and the call
        // returns x's old coefficient 2.
        assertEquals(2f, variables.updateFromRow(definition, true), 0f);
        assertFalse(variables.contains(x));
        assertEquals(7f, variables.get(y), 0f);
        assertEquals(8f, variables.get(z), 0f);
    }
}
