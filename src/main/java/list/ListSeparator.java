package list;

/**
 * Marker row between the results and the reserves of a result list; it carries no data.
 */
public class ListSeparator {
}
