/* Marker interface that the game's classes implement; it has no members. */
public interface MediaControl {
}
