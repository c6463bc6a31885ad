package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders of code loaded from URLs, such as applets.
 */
public interface URLClassLoaderFactory {
    ClassLoader createURLClassLoader(URL[] urls);
}
