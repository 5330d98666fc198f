/*
 * Fires a TimeoutListener callback on a schedule. It either runs live in its own thread at fixed
 * or exponentially drawn intervals until an end time, or replays absolute times read from a file.
 * setTimer must run first to fix the interval, end and distribution, all in milliseconds. Each
 * firing goes to a single-thread executor, so callbacks run one at a time and in order without
 * delaying the timing thread. The executor is shut down when a run ends, so an instance can run
 * only once.
 */
package mil.bravinix.nrl.protosd.events.timers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleTimer extends Thread implements TimeoutListener {

    public static enum StatisticalDistribution {
        normal, poisson
    }

    ;

    /**
     * Must be set before the timer fires; a null listener fails inside the executor task, where
     * the discarded Future keeps the exception.
     */
    private TimeoutListener timeoutInterface;
    private StatisticalDistribution distribution;

    long start = 0;
    long current = 0;
    long interval = -1;
    /**
     * Duration in ms after setTimer; generateCoreEvents turns it into an absolute time by adding
     * the start.
     */
    double end = -1;
    static long starttime;
    int id;
    PoissonDistribution poisson = null;
    volatile boolean die = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    FileWriter fileWriter = null;
    DataInputStream fileStream = null;

    public SingleTimer(int id) {
        this.id = id;
    }

    public void setTimeoutListener(TimeoutListener timeoutInterface) {
        this.timeoutInterface = timeoutInterface;
    }

    public void setTimer(double interval, double endtime, StatisticalDistribution distribution) {

        this.interval = (long) (interval * 1000.0);
        this.end = (long) (endtime * 1000.0);
        this.distribution = distribution;

        if (distribution != null && distribution == StatisticalDistribution.poisson) {
            // The exponential mean is the interval in milliseconds, so 0.5 s gives a mean of 500
            // ms.
            double lambda = this.interval;
            this.poisson = new PoissonDistribution(lambda);
        }

    }

    public void setTimer(double interval, double endtime) {
        setTimer(interval, endtime, null);
    }

    public void playFile(String filename, long timeoffset) throws Exception {

        fileStream = new DataInputStream(new FileInputStream(filename));
        byte[] contents = new byte[fileStream.available()];

        fileStream.readFully(contents);
        String poissons = new String(contents);

        String[] poissonIntervals = poissons.split("\n");

        start = System.currentTimeMillis();

        long calibration = 0;
        long previousVal = 0;
        for (int i = 0; i < poissonIntervals.length; i++) {
            long absoluteTime = Long.parseLong(poissonIntervals[i].trim());
            // Each gap is measured from the previous time and shortened by the drift seen after
            // the last firing and by timeoffset. With times 1000 and 2000 and the first firing 3
            // ms late, the second sleep is 997 ms.
            long timeout = absoluteTime - previousVal - calibration - timeoffset;
            System.out.println("Timeout at: " + absoluteTime + "(" + timeout + ")");
            previousVal = absoluteTime;
            try {
                Thread.sleep(Math.max(timeout, 0));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            doTimeout();
            current = System.currentTimeMillis();
            calibration = current - start - absoluteTime;
        }

        System.out.println("End Intervals");
        // The timeouts already handed over still run; the callback thread then ends.
        executor.shutdown();

        fileStream.close();
    }

    @Override
    public void run() {
        generateCoreEvents();
    }

    public void kill() {
        die = true;
    }

    public void createTimerFile(String filename) throws Exception {

        fileWriter = new FileWriter(filename);


        current = 0;
        // Needs setTimer with the poisson distribution first. The compound assignment to the long
        // drops the fraction of each draw, so lines are whole milliseconds that playFile can
        // parse.
        while ((current += poisson.nextPoisson()) < end) {
            fileWriter.write(String.valueOf(current) + " \n");
        }

        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void generateCoreEvents() {

        start = System.currentTimeMillis();
        current = start;
        end += start;

        // kill is checked only here, so a sleeping timer stops after its current sleep.
        while (current < end && !die) {
            double sleeptime;
            if (poisson != null) {
                sleeptime = poisson.nextPoisson();
            } else {
                sleeptime = interval;
            }

            long timebeforeCallback = System.currentTimeMillis();

            doTimeout();

            long timeafterCallback = System.currentTimeMillis();

            double mysleeptime = sleeptime - (timeafterCallback - timebeforeCallback);

            // The last sleep is clipped so that it does not run past end.
            mysleeptime = Math.min(mysleeptime, end - current);

            try {
                // A callback that took longer than the sleep leaves nothing to sleep.
                Thread.sleep((long) Math.max(mysleeptime, 0));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // current advances by the planned interval, not the measured time. With an interval of
            // 0.5 s, an end of 2 s and no poisson, this gives four firings near 0, 500, 1000 and
            // 1500 ms.
            current += sleeptime;
        }
        executor.shutdown();
    }

    private void doTimeout() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                timeoutInterface.timeout(id);
            }
        });
    }

    /**
     * Empty, so a subclass can pass itself to setTimeoutListener.
     */
    @Override
    public void timeout(int identifier) {
        /**
         * Override this method as needed in subclasses
         */

    }

    public static void main(String[] args) {

        if (args.length < 3) {
            System.out.println("USAGE: generate-timers base-filename interval (secs) endtime (secs)");
            System.out.println("Filename is equal to base-filename-interval-endtime.txt ");
            System.exit(1);
        }

        double interval = Double.parseDouble(args[1]);
        double end = Double.parseDouble(args[2]);
        // Example: arguments base 0.5 60 give base-interval-0.5-end-60.0.txt.
        String filename = args[0] + "-interval-" + interval + "-end-" + end + ".txt";


        SingleTimer timer = new SingleTimer(0);
        timer.setTimer(interval, end, StatisticalDistribution.poisson);
        try {
            timer.createTimerFile(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
