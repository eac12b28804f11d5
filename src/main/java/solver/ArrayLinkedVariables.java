/*
 * Holds one solver row's terms as pairs of variable id and coefficient, stored in three parallel
 * arrays. arrayNextIndices links the used slots in id order, starting from head, with -1 ending
 * the list; every walk also stops after currentSize steps. Slots are filled by appending at tail +
 * 1 until the arrays fill; then, with needsSorting set, free slots are found by their -1 id mark,
 * and the arrays are doubled when none is left. Inserting or removing a term also updates that
 * variable's usageInRowCount and, depending on the flags, its registration with the owning row.
 * The cache turns stored ids back into SolverVariable objects.
 */
package solver;

import java.util.Arrays;

/**
 * Stores the variables of an ArrayRow as a linked list
 * kept inside parallel arrays, sorted by variable id.
 */
public class ArrayLinkedVariables implements ArrayRow.RowVariables {
    /**
     * addValue treats any magnitude below 0.001 as zero: such a value is not inserted, and a sum
     * that falls inside this band deletes the term. put only deletes on an exact 0.
     */
    private static float epsilon = 0.001f;
    /**
     * The owning row, passed to addToRow and removeFromRow so each variable knows which rows use
     * it.
     */
    private final ArrayRow row;
    /**
     * Maps stored ids back to variables for clear, getVariable and toString.
     */
    protected final VariableCache cache;
    int currentSize = 0;
    /**
     * Doubled each time no slot is free; the three arrays are grown together to this length.
     */
    private int ROW_SIZE = 8; // default to 8. Resize otherwise
    /**
     * Only ever cleared here (in remove), when its variable is removed.
     */
    private SolverVariable candidate = null;
    private int[] arrayIndices = new int[ROW_SIZE]; // the actual indices.
    private int[] arrayNextIndices = new int[ROW_SIZE]; // the next indices.
    private float[] arrayValues = new float[ROW_SIZE]; // the value to the index
    /**
     * Slot of the smallest id, or -1 when the list is empty.
     */
    private int head = -1; // the starting head
    /**
     * While needsSorting is false, this is the last appended slot, so tail + 1 is the next free
     * one. After that it holds the slot most recently freed, as a hint for reuse.
     */
    private int tail = -1;
    /**
     * Once set, slot choice stops appending and looks for gaps instead.
     */
    private boolean needsSorting = false;

    ArrayLinkedVariables(ArrayRow arrayRow, VariableCache variableCache) {
        this.row = arrayRow;
        this.cache = variableCache;
    }

    /**
     * Substitutes for the variable that the given row defines. If this row holds 2·x and the given
     * row has x's terms {y:3, z:-1}, x is removed and 6·y and -2·z are added. Returns the removed
     * coefficient; if the variable is absent it returns 0 and every addValue is skipped as
     * negligible.
     */
    @Override
    public float updateFromRow(ArrayRow row, boolean mightExist) {
        float amount = get(row.variable);
        remove(row.variable, mightExist);
        ArrayRow.RowVariables elements = row.variables;
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            SolverVariable element = elements.getVariable(i);
            addValue(element, elements.get(element) * amount, mightExist);
        }
        return amount;
    }

    /**
     * An exact zero deletes the term. An existing id only gets its value overwritten, with usage
     * counts unchanged.
     */
    @Override
    public void put(SolverVariable variable, float value) {
        if (value == 0) {
            remove(variable, true);
            return;
        }
        // First term of an empty list always takes slot 0.
        if (head == -1) {
            // init arrays
            head = 0;
            arrayValues[head] = value;
            arrayIndices[head] = variable.id; // store the index.
            arrayNextIndices[head] = -1; // there is no next
            variable.usageInRowCount++;
            variable.addToRow(row);
            currentSize++;
            if (!needsSorting) {
                tail++;
                if (tail >= arrayIndices.length) {
                    needsSorting = true;
                    tail = arrayIndices.length - 1;
                }
            }
            return;
        }
        int current = head;
        int counter = 0;
        int previous = -1;
        // After the scan, previous is the last slot whose id is below the new id, so linking after
        // it keeps the list in id order; -1 means the new term becomes head.
        while (current != -1 && counter < currentSize) {
            int idx = arrayIndices[current]; //read with id
            if (idx == variable.id) {
                arrayValues[current] = value;
                return;
            }
            if (idx < variable.id) {
                previous = current;
            }
            current = arrayNextIndices[current]; // read the next
            counter++;
        }
        int firstAvailable = tail + 1;
        if (needsSorting) {// fill the gaps
            if (arrayIndices[tail] == -1) {
                firstAvailable = tail;
            } else {
                firstAvailable = arrayIndices.length;
            }
        }
        // The arrays look full but hold fewer terms than slots, so the first slot marked -1 is
        // reused.
        if (firstAvailable >= arrayIndices.length && currentSize < arrayIndices.length) {
            for (int i = 0; i < arrayIndices.length; i++) {
                if (arrayIndices[i] == -1) {
                    firstAvailable = i;
                    break;
                }
            }
        }
        // No slot is free: double the arrays and append at the old length. From 8 full slots,
        // ROW_SIZE becomes 16, the new term goes in slot 8, and tail goes from 7 to 8.
        if (firstAvailable >= arrayIndices.length) {
            firstAvailable = arrayIndices.length;
            ROW_SIZE *= 2;
            needsSorting = false;
            tail = firstAvailable - 1;
            arrayValues = Arrays.copyOf(arrayValues, ROW_SIZE);
            arrayIndices = Arrays.copyOf(arrayIndices, ROW_SIZE);
            arrayNextIndices = Arrays.copyOf(arrayNextIndices, ROW_SIZE);
        }
        arrayIndices[firstAvailable] = variable.id;
        arrayValues[firstAvailable] = value;
        if (previous != -1) {
            arrayNextIndices[firstAvailable] = arrayNextIndices[previous];
            arrayNextIndices[previous] = firstAvailable;
        } else {
            arrayNextIndices[firstAvailable] = head;
            head = firstAvailable;
        }
        variable.usageInRowCount++;
        variable.addToRow(row);
        currentSize++;
        if (!needsSorting) {
            tail++;
        }
        // Once every slot is in use, later inserts must search for gaps or grow.
        if (currentSize >= arrayIndices.length) {
            needsSorting = true;
        }
        if (tail >= arrayIndices.length) {
            needsSorting = true;
            tail = arrayIndices.length - 1;
        }
    }

    @Override
    public int size() {
        return currentSize;
    }

    /**
     * Calls removeFromRow for each listed variable and resets the list; array contents and
     * usageInRowCount are left as they are.
     */
    @Override
    public void clear() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            SolverVariable variable = cache.indexedVariables[arrayIndices[current]];
            if (variable != null) {
                variable.removeFromRow(row);
            }
            current = arrayNextIndices[current];
            counter++;
        }
        head = -1;
        tail = -1;
        needsSorting = false;
        currentSize = 0;
    }

    /**
     * index counts positions in id order, not array slots; the walk is linear, and an index out of
     * range gives 0.
     */
    @Override
    public float valueAt(int index) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (counter == index) {
                return arrayValues[current];
            }
            current = arrayNextIndices[current];
            counter++;
        }
        return 0;
    }

    /**
     * Returns 0 for an absent variable, the same as a zero coefficient; put never stores one.
     */
    @Override
    public float get(SolverVariable variable) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (arrayIndices[current] == variable.id) {
                return arrayValues[current];
            }
            current = arrayNextIndices[current];
            counter++;
        }
        return 0;
    }

    @Override
    public float remove(SolverVariable variable, boolean removeFromRow) {
        if (candidate == variable) {
            candidate = null;
        }
        int current = head;
        if (current == -1) {
            return 0;
        }
        int counter = 0;
        int previous = -1;
        while (current != -1 && counter < currentSize) {
            int idx = arrayIndices[current];
            if (idx == variable.id) {
                if (current == head) { // start at head
                    head = arrayNextIndices[current];
                } else {
                    arrayNextIndices[previous] = arrayNextIndices[current];
                }
                if (removeFromRow) {
                    variable.removeFromRow(row);
                }
                variable.usageInRowCount--;
                currentSize--;
                // Marks the slot free for the gap search; under needsSorting, tail points at it so
                // the next insert reuses it directly.
                arrayIndices[current] = -1;
                if (needsSorting) {
                    tail = current;
                }
                return arrayValues[current];
            }
            previous = current;
            current = arrayNextIndices[current];
            counter++;
        }
        return 0;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        int current = head;
        if (current == -1) {
            return false;
        }
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (arrayIndices[current] == variable.id) {
                return true;
            }
            current = arrayNextIndices[current];
            counter++;
        }
        return false;
    }

    /**
     * Flips every sign in place; the set of terms is unchanged.
     */
    @Override
    public void negate() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            arrayValues[current] *= -1;
            current = arrayNextIndices[current];
            counter++;
        }
    }

    @Override
    public void divide(float value) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            arrayValues[current] /= value;
            current = arrayNextIndices[current];
            counter++;
        }
    }

    @Override
    public void addValue(SolverVariable variable, float value, boolean mightExist) {
        if (value > -epsilon && value < epsilon) {
            return;
        }
        if (head == -1) {
            // init arrays
            head = 0;
            arrayValues[head] = value;
            arrayIndices[head] = variable.id; // store the index.
            arrayNextIndices[head] = -1; // there is no next
            variable.usageInRowCount++;
            variable.addToRow(row);
            currentSize++;
            if (!needsSorting) {
                tail++;
                if (tail >= arrayIndices.length) {
                    needsSorting = true;
                    tail = arrayIndices.length - 1;
                }
            }
            return;
        }
        int current = head;
        int counter = 0;
        int previous = -1;
        while (current != -1 && counter < currentSize) {
            int idx = arrayIndices[current]; //read with id
            if (idx == variable.id) {
                // incr value wth that
                arrayValues[current] = arrayValues[current] + value;
                float test_value = arrayValues[current];
                if (test_value > -epsilon && test_value < epsilon) {
                    arrayValues[current] = 0;
                }
                if (arrayValues[current] == 0) {
                    if (current == head) { // start at head
                        head = arrayNextIndices[current];
                    } else {
                        arrayNextIndices[previous] = arrayNextIndices[current];
                    }
                    if (mightExist) {
                        variable.removeFromRow(row);
                    }
                    if (needsSorting) {
                        tail = current;
                    }
                    variable.usageInRowCount--;
                    currentSize--;
                }
                return;
            }
            if (idx < variable.id) {
                previous = current;
            }
            current = arrayNextIndices[current]; // read the next
            counter++;
        }
        // Same slot choice, gap search and doubling as in put.
        int firstAvailable = tail + 1;
        if (needsSorting) {// fill the gaps
            if (arrayIndices[tail] == -1) {
                firstAvailable = tail;
            } else {
                firstAvailable = arrayIndices.length;
            }
        }
        if (firstAvailable >= arrayIndices.length && currentSize < arrayIndices.length) {
            for (int i = 0; i < arrayIndices.length; i++) {
                if (arrayIndices[i] == -1) {
                    firstAvailable = i;
                    break;
                }
            }
        }
        if (firstAvailable >= arrayIndices.length) {
            firstAvailable = arrayIndices.length;
            ROW_SIZE *= 2;
            needsSorting = false;
            tail = firstAvailable - 1;
            arrayValues = Arrays.copyOf(arrayValues, ROW_SIZE);
            arrayIndices = Arrays.copyOf(arrayIndices, ROW_SIZE);
            arrayNextIndices = Arrays.copyOf(arrayNextIndices, ROW_SIZE);
        }
        arrayIndices[firstAvailable] = variable.id;
        arrayValues[firstAvailable] = value;
        if (previous != -1) {
            arrayNextIndices[firstAvailable] = arrayNextIndices[previous];
            arrayNextIndices[previous] = firstAvailable;
        } else {
            arrayNextIndices[firstAvailable] = head;
            head = firstAvailable;
        }
        variable.usageInRowCount++;
        variable.addToRow(row);
        currentSize++;
        if (!needsSorting) {
            tail++;
        }
        if (tail >= arrayIndices.length) {
            needsSorting = true;
            tail = arrayIndices.length - 1;
        }
    }

    @Override
    public SolverVariable getVariable(int index) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (counter == index) {
                return cache.indexedVariables[arrayIndices[current]];
            }
            current = arrayNextIndices[current];
            counter++;
        }
        return null;
    }

    @Override
    public String toString() {
        String result = "";
        int current = head;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            result += " -> ";
            result += arrayValues[current] + " : ";
            result += cache.indexedVariables[arrayIndices[current]];
            current = arrayNextIndices[current];
            counter++;
        }
        return result;
    }
}
