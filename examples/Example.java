/*
 * The library's one short example: resolves the program named by the first argument, runs the
 * command and prints each output line as it arrives, then prints the library's version. Run it
 * from the built jar with Java's source-file mode, e.g.
 * java -cp target/cytefen-1.0.0.jar examples/Example.java echo hello
 */
import cz.cytefen.clazz.AppVersion;
import cz.cytefen.exec.ConsoleExec;

import java.io.IOException;

public class Example {
    public static void main(String[] args) {
        String[] command = args.clone();
        command[0] = ConsoleExec.detectFullPath(args[0]);
        try {
            ConsoleExec.execute(null, false, System.out::println, command);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        System.out.println("cz.cytefen " + AppVersion.getVersionFromManifest(ConsoleExec.class));
    }
}
