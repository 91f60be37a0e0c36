package test.greeting;

/** The service of the dist test's PAR: its service bundle exports it, its web module's controller calls it. */
public interface Greeter {

    /**
     * The result is written unchanged as the web controller's response body.
     */
    String greet(String name);
}
