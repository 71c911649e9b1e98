/*
 * Stand-in for the user's own application, run under the agent: it stays up for the number of
 * seconds given on its command line (default 0), then exits 0.
 */
public class App {
    public static void main(String[] args) throws InterruptedException {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println("App running for " + seconds + " seconds");
        Thread.sleep(seconds * 1000L);
        System.out.println("App done");
    }
}
