/*
 * Turns a Performer of any result type into a result of the handler's fixed type R.
 */
package core;

import com.quickblox.core.server.Performer;

public interface PerformHandler<R> {
    public <T> R perform(Performer<T> performer);
}
