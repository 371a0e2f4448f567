package app.imaging;

import java.io.File;

/**
 * Checks the file arguments of a GridOps operation.
 */
public class ArgChecker {

    /** true if there is at least one argument and each names a readable file */
    public static boolean validate(String[] arguments) {
        if (arguments.length == 0) {
            return false;
        }
        for (int i = 0; i < arguments.length; i++) {
            File file = new File(arguments[i]);
            if (!file.isFile() || !file.canRead()) {
                return false;
            }
        }
        return true;
    }
}
