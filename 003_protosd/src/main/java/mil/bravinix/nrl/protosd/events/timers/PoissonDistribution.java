/*
 * Draws exponentially distributed intervals with a given mean, the gaps of a Poisson process, from
 * a Random that system properties may seed.
 */
package mil.bravinix.nrl.protosd.events.timers;

import java.util.Random;

public class PoissonDistribution {
    static double RAND_MAX = 1.0;
    Random randGenerator;
    double lambda;
    /**
     * When timer.seed.increment is true, each instance adds a shared counter to timer.seed, so
     * instances get different but repeatable streams.
     */
    static boolean incrementSeed;
    static long seedcounter = 0;

    static {
        incrementSeed = Boolean.parseBoolean(System.getProperty("timer.seed.increment"));
    }

    double mean;

    private PoissonDistribution() {

    }

    public PoissonDistribution(double mean) {
        this.mean = mean;
        lambda = 1.0 / mean;
        String strseed = System.getProperty("timer.seed");
        if (strseed != null) {
            // A non-numeric timer.seed makes parseLong throw NumberFormatException.
            long seedrootval = Long.parseLong(strseed);

            if (incrementSeed) {
                seedrootval += seedcounter;
                ++seedcounter;
            }

            randGenerator = new Random(seedrootval);
        } else {
            randGenerator = new Random();
        }
    }

    // Exponentially distributed interval with the configured mean
    public double nextPoisson() {
        // Inverse-transform sampling: a uniform draw of 0.5 with mean 10 gives -ln(0.5)*10, about
        // 6.93; dividing by RAND_MAX of 1.0 changes nothing.
        return -Math.log(randGenerator.nextDouble() / RAND_MAX) * mean;
    }

    public Random getRandom() {
        return randGenerator;
    }

    public static void main(String args[]) {
        double lambda = 10.0;
        PoissonDistribution poisson = new PoissonDistribution(lambda);
        for (int i = 0; i < 100; ++i) {
            System.out.println("Poisson[" + i + "] = " + poisson.nextPoisson());
        }
    }
}
