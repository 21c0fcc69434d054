/* What analytics may ask of the player. */
package unnamed;

public interface PlayerControl {
    TimelineSnapshot currentTimeline();
}
