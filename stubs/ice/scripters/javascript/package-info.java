/**
 * A stand-in for the product's script engine, which is outside code that is not here. It
 * runs JavaScript on the Rhino library (org.mozilla:rhino): {@link TheScripter} is the
 * Scripter that the storm's DefaultFactory loads by name for "javascript" and "ECMAScript",
 * {@link JSEnv} the DynEnv that hands Rhino's values to the page's DynamicObjects, and
 * {@link WindowObj} the window object of a viewport. Without this folder on the class path
 * pages are shown without their scripts.
 */
package ice.scripters.javascript;
