package core;

/** Runs shell commands as root. */
public final class ShellCommands {
    private ShellCommands() {
    }

    /** Runs each command through su; true when all of them exit with 0. */
    public static boolean run(String[] commands) {
        try {
            for (String command : commands) {
                if (Runtime.getRuntime().exec(new String[]{"su", "-c", command}).waitFor() != 0) {
                    return false;
                }
            }
            return true;
        } catch (java.io.IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
