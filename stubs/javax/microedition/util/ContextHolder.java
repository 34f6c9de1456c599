/*
 * Stand-in for the original J2ME host's resource call (no J2ME host here has this class). It reads
 * the named resource from the class path; the class it is given is not used to find it, because
 * the game passes String.class, whose loader sees no game resources.
 */
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {
    public static InputStream getResourceAsStream(Class<?> cls, String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        return ContextHolder.class.getClassLoader().getResourceAsStream(path);
    }
}
