package t3.utils.connman;

/**
 * Keeps the connections of the program; the analysis holds it but calls none of it.
 */
public class ConnectionManager {
}
