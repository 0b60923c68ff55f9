/* Marker interface for the things a race draws; it has no members. */
public interface Renderable {
}
