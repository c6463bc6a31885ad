package ice.pilots.html4;

/**
 * Details of the progress a lexer reports; the lexer of this package has none to
 * give and reports null.
 */
public class ProgressDetail {
}
