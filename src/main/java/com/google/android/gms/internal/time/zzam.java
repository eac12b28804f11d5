/*
 * Continuation that wraps a successful task's zzbi result in a zzal inside an already-completed
 * task, and passes an unsuccessful task to zzca.zza.
 */
package com.google.android.gms.internal.time;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class zzam implements Continuation {
    @Override
    public final Object then(Task task) {
        if (task.isSuccessful()) {
            return Tasks.forResult(new zzal((zzbi) task.getResult()));
        }
        return zzca.zza(task);
    }
}
