package mil.bravinix.nrl.cmf.stk;

import java.io.File;

/** Starts a main class in its own JVM on the test class path, for starts that call System.exit. */
final class Run {
    static Process java(Class<?> main, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = main.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).start();
    }
}
