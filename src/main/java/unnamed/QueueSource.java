/*
 * Holds the player's period queue.
 */
package unnamed;

public interface QueueSource {
    PeriodList periods();
}
