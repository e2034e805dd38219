package unnamed;

/**
 * Extends JsonHelper and adds no members of its own.
 */
public final class ServiceComponent extends JsonHelper {
}
