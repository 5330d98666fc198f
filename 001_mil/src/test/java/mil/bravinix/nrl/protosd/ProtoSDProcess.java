package mil.bravinix.nrl.protosd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A main class run in its own JVM on the test class path, with its output collected, as a person
 * would start it from the README. The ProtoSD home is the given folder.
 */
public class ProtoSDProcess {

    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public ProtoSDProcess(File home, Class<?> main, String... args) throws Exception {
        this(home, new String[0], main, args);
    }

    public ProtoSDProcess(File home, String[] jvmArgs, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Dprotosd.home=" + home);
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) {
                    output.append(line).append('\n');
                }
            } catch (Exception e) {
                output.append(e).append('\n');
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static ProtoSDProcess protoSD(File home, String... args) throws Exception {
        return new ProtoSDProcess(home, ProtoSD.class, args);
    }

    /**
     * @return whether the output came to hold a match of the regular expression in time
     */
    public boolean await(String regex, long millis) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (pattern.matcher(output).find()) {
                return true;
            }
            Thread.sleep(100);
        }
        return pattern.matcher(output).find();
    }

    public String output() {
        return output.toString();
    }

    /** Waits for the process to end by itself, at most the given time, and gives its status. */
    public int exitValue(long millis) throws Exception {
        if (!process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running:\n" + output);
        }
        Thread.sleep(200);
        return process.exitValue();
    }

    /** Processes started for one test, each ended as Ctrl-C would after it. */
    public static class Started extends org.junit.rules.ExternalResource {
        private final List<ProtoSDProcess> processes = new ArrayList<ProtoSDProcess>();

        public ProtoSDProcess start(File home, Class<?> main, String... args) throws Exception {
            ProtoSDProcess p = new ProtoSDProcess(home, main, args);
            processes.add(p);
            return p;
        }

        @Override
        protected void after() {
            for (ProtoSDProcess p : processes) {
                try {
                    p.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Ends the process as Ctrl-C would, so its shutdown hook runs. */
    public void stop() throws Exception {
        // Through the handle, so that the output stream stays open for the last lines.
        process.toHandle().destroy();
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Thread.sleep(200);
    }
}
